package com.lorsara.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.lorsara.afile.utils.APIHelper;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.model.MeshNode;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Storage tab: the router's files by type and by folder, the chosen USB partition and the mesh
 * node logged in to. The partition and node pickers (StorageSelection, MeshRouterSelection) open
 * over the tab and close with Back.
 */
public class RouterMainActivity extends BaseActivity implements View.OnClickListener {

	private static String meshname = "";
	private TextView tvStorage;
	private TextView tvMesh;

	/** Name of the chosen mesh node; "" makes the tab ask the router again. */
	public static void setmeshname(String name) {
		meshname = name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_router_main);
		setTitle(R.string.storage);
		tvStorage = (TextView) findViewById(R.id.text_storage);
		tvMesh = (TextView) findViewById(R.id.text_mesh);
		int[] buttons = {R.id.btn_storage_select, R.id.btn_mesh_select, R.id.btn_music, R.id.btn_video,
				R.id.btn_photo, R.id.btn_doc, R.id.btn_all};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// a picker closed: show what was chosen
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					showNames();
				}
			}
		});
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNames();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void showNames() {
		tvStorage.setText(Config.patition.equals("default") ? "" : Config.patition);
		tvMesh.setText(meshname);
		if (meshname.isEmpty() && Config.mode == 1) {
			EventBus.getDefault().post(new MeshNameEvent());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_storage_select:
				showPicker(StorageSelection.newInstance());
				break;
			case R.id.btn_mesh_select:
				showPicker(MeshRouterSelection.newInstance());
				break;
			case R.id.btn_music:
				openExplorer(SimpleUtils.ExplorerType.MUSIC);
				break;
			case R.id.btn_video:
				openExplorer(SimpleUtils.ExplorerType.VIDEO);
				break;
			case R.id.btn_photo:
				openExplorer(SimpleUtils.ExplorerType.ALBUM);
				break;
			case R.id.btn_doc:
				openExplorer(SimpleUtils.ExplorerType.DOCUMENT);
				break;
			case R.id.btn_all:
				openExplorer(SimpleUtils.ExplorerType.ALL);
				break;
		}
	}

	private void showPicker(Fragment picker) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, picker)
				.addToBackStack(null)
				.commit();
	}

	private void openExplorer(SimpleUtils.ExplorerType type) {
		Intent intent = new Intent(this, RouterExplorerActivity.class);
		intent.putExtra(RouterExplorerActivity.INTENT_EXTRA_EXPLORER_TYPE, type);
		startActivity(intent);
	}

	/** The node this app talks to is the one whose LAN address the router gives as its own. */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMeshNameEvent(MeshNameEvent event) {
		String name = "";
		if (TransferAgent.sendRequest(Config.apiIP, TransferAgent.GETLANSETTINGS, null)) {
			TransferAgent.waitToResponse();
			if (APIHelper.GetMeshNodeSimplifyInfo()) {
				for (MeshNode node : TransferAgent.mMeshNodes) {
					if (node.getLANIPAddress().equals(TransferAgent.mLIP)) {
						name = node.getDeviceName();
					}
				}
			}
		}
		EventBus.getDefault().post(new MeshNameResult(name));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMeshNameResult(MeshNameResult result) {
		meshname = result.name;
		tvMesh.setText(meshname);
	}

	private static class MeshNameEvent {
	}

	private static class MeshNameResult {
		private final String name;

		MeshNameResult(String name) {
			this.name = name;
		}
	}
}
