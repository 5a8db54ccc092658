/*
 * Static helpers for an Android app: string format checks, drawable lookup from a path,
 * dip-to-pixel conversion, hex dumps, OK and Yes/No dialogs, and an id string built from device
 * identifiers. The nested LOG class is a process-wide singleton. init builds it once, and the
 * static v/d/i/w/e and printStackTrace calls then write tab-separated lines to a timestamped file
 * in the Download folder, holding a partial wake lock for each write. A write failure closes the
 * file and drops the wake lock, and every later call goes to LogCat. Before init, or after deinit,
 * calls also go straight to LogCat.
 */
package com.lorsara.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.lorsara.cloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class SenaoUtilities {
	
	/**
	 * Accepts an optional minus, then digits, then an optional fraction. "-12.5" matches, but "1."
	 * and ".5" do not, and a null argument throws.
	 */
	public static boolean isDigital(String aString) {
		return aString.matches("-?\\d+(\\.\\d+)?");
		
	}
	/**
	 * Accepts digit groups joined by single hyphens, such as "12-34-5". A leading minus or an
	 * empty group fails.
	 */
	public static boolean isNumeric(String aString) {
		return aString.matches("\\d+(\\-\\d+)*");
	}
	public static int getDrawable(Context context, String imagePath){
		if(context == null) return 0;
		if(imagePath == null) return 0;
		
		// Only the first and last path segments matter: "res/drawable/icon" looks up the drawable
		// named "icon". getIdentifier gives 0 when no such resource exists.
		String[] tmparray = imagePath.split("/");
		if(tmparray == null || tmparray.length == 0) return 0;
		
		if(!tmparray[0].equals("res")) return 0;
		
		return context.getResources().getIdentifier(tmparray[tmparray.length - 1], "drawable", context.getPackageName());
	}
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Scales by the display density, so 10 dip on a density of 2.0 gives 20 pixels.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	public static String getHex(byte []byteArray) {
	    if (byteArray == null) {
	      return null;
	    }
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < byteArray.length; i++) {
	        // Masking with 0xFF maps signed bytes to 0..255, and the zero pad keeps two digits. So
	        // {0x0A, (byte)0xFF} becomes "0a ff", with spaces only between bytes, and an empty
	        // array gives "".
	        int v = byteArray[i] & 0xFF;
	            if (v < 0x10) {
	                sb.append('0');
	            }
	            sb.append(Integer.toHexString(v));
	            if (i != byteArray.length - 1) {
	              sb.append(" ");
	        }
	    }
	    return sb.toString();
	}
	
	public static void showWarning(Context aCtx, String msg, String title) {
		showWarning(aCtx, msg, title, null);
	}
	
	public static void showWarning(Context aCtx, String msg, String title, final DialogInterface.OnClickListener onclick) {
		AlertDialog.Builder builder = null;
		String confirmTxt = null;
		DialogInterface.OnClickListener listener = null;
		
		// A no-op listener is used when none is given, so the OK button just closes the dialog.
		if(onclick == null) {
			listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* nothing to do */
				}
			};
		} else {
			listener = onclick;
		}
		
		confirmTxt = aCtx.getResources().getString(R.string.btn_ok);
		
		builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(title)
			   .setMessage(msg)
			   .setPositiveButton(confirmTxt, listener)
			   .show();
		
	}
	
	public static void showPrompt(Context aCtx, String msg, String title, DialogInterface.OnClickListener onclick) {
		AlertDialog.Builder builder = null;
		String yesTxt = null;
		String noTxt = null;
		
		yesTxt = aCtx.getResources().getString(R.string.btn_yes);
		noTxt = aCtx.getResources().getString(R.string.btn_no);
		
		builder = new AlertDialog.Builder(aCtx);
		// Both buttons share one listener, which must tell them apart by its which argument:
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setTitle(title)
			   .setMessage(msg)
			   .setPositiveButton(yesTxt, onclick)
			   .setNegativeButton(noTxt, onclick)
			   .show();
	}
	public static String getPhoneUUIDString(Context aCtx) {
		TelephonyManager tm = (TelephonyManager) aCtx.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null)  return null;
		// The "" + prefix turns a null result into the text "null", so hashCode never sees null.
		// The three hashes form the UUID's two halves, and removing the hyphens leaves 32 hex
		// digits.
		String did = "" + tm.getDeviceId();
		String sid = "" + tm.getSimSerialNumber();
		String aid =  "" + Settings.Secure.getString(aCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID id = new UUID((long)aid.hashCode(), ((long)did.hashCode() << 32) | sid.hashCode());
		return (id.toString()).replaceAll("\\-", "");
	}
	public static class LOG {
		/**
		 * The single shared logger. It is null until init and again after deinit.
		 */
		private static LOG instance = null;
		
		/**
		 * Cleared on any setup or write failure; once it is false, this instance never writes to
		 * the file again.
		 */
		private boolean isFileOk = true;
		private OutputStreamWriter outputStream = null;
		private SimpleDateFormat df;
		private PowerManager.WakeLock mWakeLock = null;
		
		private LOG(Context ownerActivity) {
			// A null context skips all setup, leaving outputStream null so every message goes to
			// LogCat.
			if(ownerActivity != null) {
				try {
					// If the wake lock cannot be created, the constructor returns with no file and
					// no date format.
					mWakeLock = ((PowerManager) ownerActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Senao.LOG");
				} catch (Exception e) {
					isFileOk = false;
					e.printStackTrace();
					return;
				}
				
				df = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
				
				SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyMMdd-HHmmss-SSS");
				final Calendar currentDate = Calendar.getInstance();
				String strFile = fileNameDateFormat.format(currentDate.getTime());
				
				try {
					File logFile = new File("/sdcard/Download/EnRoute-" + strFile + ".log");
					// A file with the same millisecond name is replaced, not appended to.
					if(logFile.exists()) logFile.delete();
					outputStream = new OutputStreamWriter(new FileOutputStream(logFile));
				} catch (Exception e) {
					outputStreamErrorHandler(e);
				}
			}
		}
		
		/**
		 * Puts the instance into permanent LogCat mode. Failures while closing are only printed,
		 * and the wake lock is released if held and then dropped.
		 */
		private void outputStreamErrorHandler(Exception e) {
			isFileOk = false;
			e.printStackTrace();
			try {
				outputStream.close();
			} catch (Exception err) {
				err.printStackTrace();
			} 
			outputStream = null;
			if(mWakeLock != null) {
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				mWakeLock = null;
			}
		}
		
		private void printException(String strTag, Exception e) {
			if(outputStream != null && isFileOk) {
				// The wake lock is held only while formatting and writing. On a write failure the
				// error handler releases it instead of the release below.
				mWakeLock.acquire();
				
				final Calendar currentDate = Calendar.getInstance();
				final String strDate = df.format(currentDate.getTime());
				
				try {
					String strException = "";
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					strException = sw.toString();
					outputStream.write("E\t" + strDate + "\t" + strTag + "\t" + "Exception found:\n" + strException + "\n");
				} catch (Exception err) {
					e.printStackTrace();
					outputStreamErrorHandler(err);
					return;
				}
				mWakeLock.release();
			} else {
				// output to LogCat
				e.printStackTrace();
			}
		}
		
		/**
		 * Before init, or after deinit, the trace is printed with Exception.printStackTrace.
		 */
		public static void printStackTrace(String strTag, Exception e) {
			if(instance != null) {
				instance.printException(strTag, e);
			} else {
				e.printStackTrace();
			}
		}
		
		// type: 0 = verbose, 1 = debug, 2 = info, 3 = warn, anything else = error
		private void log(int type, String strTag, String strMsg) {
			// Each file line holds a level letter, a timestamp in df's month-day time format, the
			// tag and the message, separated by tabs.
			if(outputStream != null && isFileOk) {
				mWakeLock.acquire();
				
				final Calendar currentDate = Calendar.getInstance();
				final String strDate = df.format(currentDate.getTime());
				
				try {
					switch(type) {
					case 0:
						outputStream.write("V\t" + strDate + "\t" + strTag + "\t" + strMsg + "\n");
						break;
					case 1:
						outputStream.write("D\t" + strDate + "\t" + strTag + "\t" + strMsg + "\n");
						break;
					case 2:
						outputStream.write("I\t" + strDate + "\t" + strTag + "\t" + strMsg + "\n");
						break;
					case 3:
						outputStream.write("W\t" + strDate + "\t" + strTag + "\t" + strMsg + "\n");
						break;
					default:
						outputStream.write("E\t" + strDate + "\t" + strTag + "\t" + strMsg + "\n");
						break;
					}
				} catch (Exception e) {
					// The failed message still reaches LogCat, at error level whatever its type.
					Log.e(strTag, strMsg);
					outputStreamErrorHandler(e);
					return;
				}
				mWakeLock.release();
			}else{
				// No file output, print to LogCat instead
				switch(type) {
				case 0:
					Log.v(strTag, strMsg);
					break;
				case 1:
					Log.d(strTag, strMsg);
					break;
				case 2:
					Log.i(strTag, strMsg);
					break;
				case 3:
					Log.w(strTag, strMsg);
					break;
				default:
					Log.e(strTag, strMsg);
					break;
				}
			}
		}
		
		
		public static void v(String strTag, String strMsg) {
			if(instance != null) {
				instance.log(0, strTag, strMsg);
			} else {
				Log.v(strTag, strMsg);
			}
		}
		
		public static void d(String strTag, String strMsg) {
			if(instance != null) {
				instance.log(1, strTag, strMsg);
			} else {
				Log.d(strTag, strMsg);
			}
			
		}
		
		public static void i(String strTag, String strMsg) {
			if(instance != null) {
				instance.log(2, strTag, strMsg);
			} else {
				Log.i(strTag, strMsg);
			}
		}
		
		public static void w(String strTag, String strMsg) {
			if(instance != null) {
				instance.log(3, strTag, strMsg);
			} else {
				Log.w(strTag, strMsg);
			}
		}
		
		public static void e(String strTag, String strMsg) {
			if(instance != null) {
				instance.log(4, strTag, strMsg);
			} else {
				Log.e(strTag, strMsg);
			}
		}
		
		/**
		 * Only the first call builds the instance, so a context passed later is ignored. With a
		 * context, the result says whether a log file is open. With null, the result is true when
		 * no file is open, as for a fresh null-context instance.
		 */
		public static boolean init(Context ownerActivity) {
			if(instance == null) {
				instance = new LOG(ownerActivity);
			}
			if(ownerActivity != null) {
				return (instance.outputStream != null? true : false);
			} else {
				return (instance.outputStream == null? true : false);
			}
		}
		
		public static void deinit() {
			if(instance != null) {
				if(instance.outputStream != null) {
					try {
						instance.outputStream.close();
					} catch (Exception err) {
						err.printStackTrace();
					} 
				}
				if(instance.mWakeLock != null) {
					if(instance.mWakeLock.isHeld()) {
						instance.mWakeLock.release();
					}
					instance.mWakeLock = null;
				}
				// Clearing the instance lets the next init open a new timestamped file.
				instance = null;
			}
		}
	}  // of class LOG
}
