/*
 * Writes debug text to a local file and, once a peer has answered over UDP, also sends each line
 * to that peer over TCP. SentUdp sends a fixed message to the broadcast address every five
 * seconds, up to twelve times. GetUdp listens on the same port in a multicast group. A reply equal
 * to key_get_message stores the sender's address in sent_ip and sets stop, which ends the sending
 * loop. Until then sentTcpSocket sends nothing, because sent_ip is empty. This state lives in
 * static fields used from several threads.
 */
package com.lorsara.debug_log;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
	
	/**
	 * Created on the first call and reused afterwards, so every later log string is appended to
	 * one serialization stream in the file.
	 */
	private static ObjectOutputStream mObjectOutputStream;
	static String multicastHost = "255.255.255.255";
	static String get_multicastHost = "224.0.0.1";
    static MulticastSocket ds;
    private static MulticastSocket ms;
    static InetAddress receiveAddress; 
    /**
     * Reset to false when a new sending socket is made, set to true by the receiver thread on a
     * matching reply, and read by the send loop.
     */
    static Boolean stop = false;
    static String key_sent_message = "message show";  //sent message key
    static String key_get_message = "success";  //sent ack message key
    static int port = 9527;
    /**
     * Stays empty until a peer replies, and sentTcpSocket treats the empty string as having no
     * peer yet.
     */
    static String sent_ip = "";
    static Thread get = null;
    Handler mHandler_reload;

	public static void writeLogBySerializableObject(String log) {
		File debugFile = new File(DebugConfig.ROOT, DebugConfig.FILE_NAME);
		try {
			if (!debugFile.exists()) {
				debugFile.createNewFile();
			}
			if (mObjectOutputStream == null) {
				mObjectOutputStream = new ObjectOutputStream(
						new FileOutputStream(debugFile));
			}
			mObjectOutputStream.writeObject(log);
			mObjectOutputStream.flush();
		} catch (IOException e) {
			Log.e(DebugConfig.TAG, e.getMessage(), e);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime() {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDate() {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date);
	}

	public static void writeLogToFile(String str) {
		if(DebugConfig.debugModeEnable){
			try {
				File logFile = new File(DebugConfig.logFile);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				// The writer is opened in append mode and closed after each line, so every call
				// adds one line and no handle stays open between calls.
				FileWriter fw = new FileWriter(logFile, true);
				try {
					fw.write(getCurrentTime() + " " + str + "\n");
					fw.flush();
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// TCP forwarding does not depend on debugModeEnable, so the timestamped line is sent even
		// when file writing is off.
		if(DebugConfig.tcpEnable){
			sentTcpSocket(getCurrentTime() + " " + str + "\n");
		}
	}
	
	public static void writeLogToFile_notime(String str) {
		if(DebugConfig.debugModeEnable){
			try {
				File logFile = new File(DebugConfig.logFile);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				FileWriter fw = new FileWriter(logFile, true);
				try {
					fw.write(str + "\n");
					fw.flush();
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(DebugConfig.tcpEnable){
			sentTcpSocket(str + "\n");
		}
	}
	public static void SentUdp(){
		
		
		try {
			// A fresh sending socket is made for each call, and stop is reset so an earlier
			// discovery does not cancel this round.
			ms = new MulticastSocket();
			stop = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	new Thread(new Runnable()
		{
			public void run()
			{
				

				int count = 0;
				// The loop stops after twelve sends or as soon as the receiver sets stop, so
				// twelve sends at 5000 ms apart take about one minute.
				while (count < 12 && !stop)
				{
					count++;
					
					try
					{
						try
						{

							// A TTL of 4 limits how many router hops each packet may cross.
							ms.setTimeToLive(4);

							byte[] msg = key_sent_message.getBytes();

							InetAddress group = InetAddress.getByName(multicastHost);
							
							DatagramPacket dpSend = new DatagramPacket(msg, msg.length, group, port);
							
							ms.send(dpSend);
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						Thread.sleep(5000);
				
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				ms.close();
			}
		}).start();
		// The listener is started right after the send thread, so a reply to the first packet can
		// be caught.
		GetUdp();
    }
	
	public static void GetUdp(){
		
		try {
		// Closing an earlier receiver socket makes that receiver thread's isClosed loop exit.
		if (ds != null) {
			ds.close();
		}
		ds = new MulticastSocket (port);
		receiveAddress = InetAddress.getByName(get_multicastHost);
		ds.joinGroup(receiveAddress); 
		// The thread watches this final local copy, so a later call that replaces ds does not
		// change which socket it reads.
		final MulticastSocket receiveSocket = ds;
		get = new Thread(new Runnable() {

		      public void run() {

		        DatagramPacket dp;
		        byte array[] = new byte[1024]; 

		        dp = new DatagramPacket(array, 1024);

		        while (!receiveSocket.isClosed()) {
		          try {

		            receiveSocket.receive(dp);

		            String info = dp.getAddress().getHostAddress();
		            System.out.println("client ip : " + info);
		            System.out.println("Content : " + new String(array, 0, dp.getLength()));
		            
		            // Only an exact match with key_get_message counts; any other datagram is
		            // printed and then ignored.
		            if(new String(array, 0, dp.getLength()).equals(key_get_message))
		            {
		            	// The sender's address becomes the TCP target for every later
		            	// sentTcpSocket call.
		            	sent_ip = info;  //get device ip
		            	stop = true;
		            	if(get != null)
		            	{
		            		get = null;
		            	}
		            	// Each call opens its own thread and connection, so the order in which
		            	// these three lines arrive is not fixed.
		            	sentTcpSocket("Device: " + Build.MANUFACTURER+ " " + Build.MODEL + "\n");
		            	sentTcpSocket("Version: " + Build.VERSION.RELEASE + "\n");
		            	sentTcpSocket("Screen Size: " + DebugConfig.device_height + "X" + DebugConfig.device_width+ "\n");
		            	// Closing the socket ends the receive loop, so one matching reply ends
		            	// discovery.
		            	receiveSocket.close();
		            	
		            }

		          } catch (Exception e) {
		            e.printStackTrace();
		          }
		        }
		      }
		    });
		get.start();
		
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	
	public static void sentTcpSocket(final String debug_msg){
		
		// Each message gets its own thread and TCP connection to the UDP port number used for
		// discovery.
		if(!sent_ip.equals(""))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{

					try 
					{
						try
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e){
							e.printStackTrace();
						}
						
						//建立IPAddress物件
						InetAddress serverIp=InetAddress.getByName(sent_ip);
					  //建立Socket位址，指定Port
						InetSocketAddress socketAddress = new InetSocketAddress(serverIp,port);
					  //建立一個socket物件
						Socket socket=new Socket();
						// The finally block closes the socket even when connect times out or the
						// write fails. writeChars sends each char as two bytes, high byte first,
						// with no length prefix.
						try {
					  //建立一個連線，最後指定TimeOut的時間
						socket.connect(socketAddress, 5000);
					  //建立一個資料輸出流
						DataOutputStream output=new DataOutputStream(socket.getOutputStream());
					  //寫入字串
						output.writeChars(debug_msg);
						} finally {
					  //關閉Socket
						socket.close();
						}

					} catch (UnknownHostException e) {
						//在IPAddress找不到Host的錯誤
						Log.d("Fail","InetAddress物件建立失敗");
					} catch (SocketException e){
						//在socket建立的錯誤
						Log.d("Fail","socket建立失敗");
					}catch (IOException e) {
						//傳送傳遞時發生的錯誤
						Log.d("Fail","傳送失敗");
					}
				}
				
			}).start();
			
		}

	  }
	
}
