/*
 * Keeps one TCP connection to a host and port. The constructor starts a background thread that
 * connects with a 2-second timeout and tells the listener whether this was a first connect or a
 * reconnect. That thread then stays in a read loop that hands each chunk of received bytes to the
 * listener. send writes framed packets through the same socket on the caller's thread, and close
 * sets the flag that ends the read loop. Connect errors and the first failed write reach the
 * listener through onError.
 */
package garvalix;

import android.content.Context;
import android.util.Log;

import com.garretix.sdk.common.AssistApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient{
	private Socket socket;
	private String host;
	private int port;

	private OutputStream output;
	private InputStream input;
	private SocketListener listener = null;
	/**
	 * Set at construction; it only decides which listener callback follows a successful connect.
	 */
	private boolean reconnect =false;

	/**
	 * Set on the first failed send so that onError is reported once per instance; nothing in this
	 * class clears it afterwards.
	 */
	private boolean writeFailed = false;

	private boolean closed = false;

	public interface SocketListener{
		void onConnected();
		void onData(byte[] data);

		void onReconnected();

		void onError();


	}

	public SocketClient(String host, int port, Context context, boolean reconnect,SocketListener listener){
		this.host = host;
		this.port = port;
		this.reconnect = reconnect;
		this.listener = listener;
		Log.v("QC","init QISocketC");
		writeFailed = false;
		new Thread(new Runnable(){

			@Override
			public void run() {
				Log.v("QC","QISocketC setup");
				connect();
			}

		}).start();
	}
	private void connect(){
		socket = new Socket();
		try {
			Log.v("QC","Socket connect "+host+":"+port);
			socket.connect(new InetSocketAddress(host,port),2000);
			output = socket.getOutputStream();
			input = socket.getInputStream();
			if(reconnect){
				Log.v("QC","重连成功");
				if(listener!=null)
				listener.onReconnected();
			}else{
				Log.v("QC","连接成功");
				if(listener!=null)
				listener.onConnected();
			}
			closed = false;
			readLoop();
		} catch (Exception e) {
			e.printStackTrace();
			if(listener!=null){
				listener.onError();
			}
		}
	}

	private void readLoop(){
		try{
			int len=0;
			byte[] buffer = new byte[4096];
			// closed is checked only between reads, so a close() from another thread takes effect
			// once the blocking read returns or throws; the 100 ms sleep spaces the reads.
			while(!closed){
				// Any exception from read, from the copy or from onData ends the loop through
				// close().
				len=input.read(buffer);
				if(listener!=null&&len!=0){
					byte[] recv = new byte[len];
					System.arraycopy(buffer, 0, recv, 0, len);
					listener.onData(recv);
				}
				Thread.sleep(100);
			}
		
		}catch(Exception ex){
			close();
		}
	}
	public void close(){
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		closed = true;
	}
	public void send(byte[] data,int mark){
		try {
			// Frame layout: header at offset 0, length at 4, mark at 8, payload from 12. The
			// length counts mark plus payload, so a 10-byte payload gives a 22-byte frame whose
			// length field is 14.
			byte[] buffer = new byte[data.length+12];

			byte[] bytesHead = AssistApi.PACKET_HEADER.getBytes();
			byte[] bytesLength = AssistApi.intToBytes(data.length+4);
			byte[] bytesMark = AssistApi.intToBytes(mark);

			System.arraycopy(bytesHead, 0, buffer, 0, bytesHead.length);
			System.arraycopy(bytesLength, 0, buffer, 4, bytesLength.length);
			System.arraycopy(bytesMark, 0, buffer, 8, bytesMark.length);
			System.arraycopy(data, 0, buffer, 12, data.length);
			output.write(buffer);
			output.flush();
		} catch (IOException e) {
			if(listener!=null && !writeFailed){
				writeFailed = true;
				listener.onError();
			}
		}
	}

}
