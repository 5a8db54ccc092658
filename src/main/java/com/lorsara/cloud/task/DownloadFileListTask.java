/*
 * Fetches a plain-text directory listing by HTTP GET and turns each line in ls -l style into a
 * FileListDetail. doInBackground reads the response body line by line and keeps only the lines
 * that parseDetail accepts. It returns null when the request fails or the read stops early.
 * onPostExecute hands the list, which may be null, to the listener at most once. The isFinished
 * flag is shared by the read loop, both callbacks and the finished() query; it marks the task done
 * after delivery or cancellation.
 */
package com.lorsara.cloud.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.lorsara.cloud.model.FileListDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadFileListTask extends AsyncTask<String, Void, List<FileListDetail>>
{

    private static final String TAG = "DownloadFileListTask";
    private static final boolean DEBUG = false;

    private final WeakReference<Activity> activity;
    private final TaskFinishListener taskListener;

    /**
     * Set to true once the result has been delivered or the task is cancelled. The read loop also
     * stops as soon as it sees true.
     */
    private boolean isFinished = false;

    public interface TaskFinishListener
    {
        void onTaskFinished(List<FileListDetail> result);
    }

    public DownloadFileListTask(Activity activity, TaskFinishListener listener)
    {
        this.activity = new WeakReference<Activity>(activity);
        this.taskListener = listener;
    }

    /**
     * Lets callers poll whether a result was delivered or the task was cancelled. It stays false
     * if delivery was skipped because the activity had gone.
     */
    public boolean finished()
    {
        return this.isFinished;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected List<FileListDetail> doInBackground(@NonNull String... urls)
    {
        List<FileListDetail> details = null;

        HttpClient client = new DefaultHttpClient();
        // Only the first URL is used, and any further arguments are ignored.
        HttpGet request = new HttpGet(urls[0]);
        InputStream inputStream = null;
        details = new ArrayList<FileListDetail>();
        // Matches the fixed columns of an "ls -l" style line up to the file name
        Pattern pattern = Pattern.compile("^\\S{10,} +\\d+ \\w+ +\\w+ +[0-9.]+[A-Z]* [a-zA-Z]{3} +\\d+ +[0-9:]{4,}+ ");

        boolean cancelled = false;
        try
        {
            HttpResponse response = client.execute(request);
            inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String fileInfo;
            while ((fileInfo = bufferedReader.readLine()) != null)
            {
                // Checked before every line, so a collected or finishing activity, or a task
                // already marked finished, stops the read early.
                Activity current = activity.get();
                if (current == null || current.isFinishing() || isFinished)
                {
                    cancelled = true;
                    break;
                }
                FileListDetail detail = parseDetail(pattern, fileInfo);
                if (detail != null)
                {
                    details.add(detail);
                }
            }
            // A read that stopped early discards the partial list and returns null, the same as a
            // failed request.
            if (cancelled)
            {
                details = null;
            }
            inputStream.close();
        }
        catch (IllegalStateException ie)
        {
            ie.printStackTrace();
            details = null;
        }
        catch (IOException io)
        {
            io.printStackTrace();
            details = null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
            // Shutting down the connection manager releases the client's connections whether the
            // request succeeded or not.
            client.getConnectionManager().shutdown();
        }

        return details;
    }

    @Override
    protected void onPostExecute(List<FileListDetail> list)
    {
        Activity current = activity.get();
        // Nothing is delivered to a collected or finishing activity, and isFinished then stays
        // false.
        if (current == null || current.isFinishing() || isFinished) return;
        if (taskListener != null)
        {
            // The list may be empty, or null after an error or an early stop.
            taskListener.onTaskFinished(list);
        }
        this.isFinished = true;
    }

    @Override
    protected void onCancelled(List<FileListDetail> list)
    {
        this.isFinished = true;
    }

    private FileListDetail parseDetail(Pattern pattern, String line)
    {
        // For "drwxr-xr-x 2 root root 4.0K Jan 12 10:30 My Music" the pattern ends just after
        // "10:30 ". The name becomes "My Music", the date becomes "Jan 12 10:30", and isFolder is
        // true. A line that does not match returns null.
        FileListDetail detail = null;

        Matcher matcher = pattern.matcher(line);
        int patternEnd = -1;
        String filename = null;

        if (matcher.find())
        {
            patternEnd = matcher.end();
        }
        else
        {
            return detail;
        }
        // A match that ends at the end of the line means no name follows, so the line is skipped.
        if (patternEnd < 0 || patternEnd >= line.length())
        {
            return detail;
        }
        // Get filename
        filename = line.substring(patternEnd);
        // The split fields are used only for the first eight columns. The name comes from the
        // substring instead, so spaces inside it survive, while the split breaks it into further
        // fields.
        String[] details = line.split(" +");
        int fieldsExpected = 9;
        if (details.length >= fieldsExpected)
        {
            detail = new FileListDetail();
            detail.permissions = details[0];
            detail.numOfLinks = details[1];
            detail.owner = details[2];
            detail.group = details[3];
            detail.size = details[4];
            detail.modifyDate = details[5] + " " + details[6] + " " + details[7];
            detail.filename = filename;
            // A leading "d" in the permission column marks a directory.
            detail.isFolder = detail.permissions.startsWith("d") ? true : false;
        }
        return detail;
    }
}
