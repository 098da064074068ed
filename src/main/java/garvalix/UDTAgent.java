/*
 * Bridges a native UDT library to Java. Start runs Connect, SetBufSize and the blocking RecvLoop
 * on one background thread, and Stop calls Disconnect and then joins that thread. The static
 * fireData forwards each payload to the listener of the most recently constructed agent, held in
 * gAgent. For video, fireData also counts stalls in the first five minutes and stores the counts
 * in Prefs. getKa, getRtt and getUDTInfo read native statistics.
 */
package garvalix;

import android.content.Context;
import android.util.Log;

import com.garretix.sdk.common.AssistApi;
import com.garretix.sdk.common.DataWriter;
import com.garretix.sdk.common.Prefs;
import com.garretix.sdk.common.TimeFormatter;

import garvalix.telecontrol.TelecontrolStreamer;

import java.util.Timer;
import java.util.TimerTask;

public class UDTAgent {
	
	private Timer timer;
	private TimerTask task;
	private int mConnectTimes = 0;
	private boolean mHasWritten;
	private UDTInfo mUDTInfo = null;

	private UdtEventListener mEvent = null;
	private Thread mThread = null;
	private static DataWriter mDataWriter = null;
	/**
	 * A value of -1 or 0 means unset; Start resets it to 0, and the first video packet in fireData
	 * sets it.
	 */
	public static long mBeginTime = -1;
	private static String mHost, mSessionId, mLogName;
	private static Context mContext;
	private static int mPort, mCount = 0;
	private static int mStoreVideoDuration;
	/**
	 * Stream time of the previous video packet. 0 means there is none yet, so a packet stamped 0
	 * also restarts the pairing.
	 */
	public static int mUdtTimeTemp;
	public static long mLocalTimeTemp;
	private static boolean mIsStore;
	/**
	 * Overwritten by each constructor, so fireData delivers only to the newest agent's listener.
	 */
	static UDTAgent gAgent = null;

	static {
		// Loads the udt library before any native method can run.
		System.loadLibrary("udt");
	}

	/**
	 * Any exception, including a null gAgent or listener, is printed and dropped here instead of
	 * reaching the caller.
	 */
	static public void fireData(int streamTime, int nStreamType, byte[] data) {
		try {
			gAgent.mEvent.onData(streamTime, nStreamType, data, data.length);
			long endTime = System.currentTimeMillis();

			// For video packets, during the first 300 s, counts stalls where the local gap exceeds
			// the stream-time gap by over 500 ms. Stream times 1000→1040 and local 0→600 give
			// 600-40=560, which counts.
			if (nStreamType == TelecontrolStreamer.TYPE_VIDEO) {
				if (-1 == mBeginTime || 0 == mBeginTime) {
					mBeginTime = endTime;
				}
				if (endTime - mBeginTime < 300 * 1000) {
					// counts packets whose local arrival gap exceeds the stream time gap by more than 500 ms
					int udtTime = 0, localTime = 0;
					if (mUdtTimeTemp != 0) {
						udtTime = streamTime - mUdtTimeTemp;
						mUdtTimeTemp = streamTime;
						localTime = (int) (endTime - mLocalTimeTemp);
						mLocalTimeTemp = endTime;
					} else {
						mUdtTimeTemp = streamTime;
						mLocalTimeTemp = endTime;
					}
					// For the first packet of a pair, both gaps are 0, so it never counts. mCount
					// is shared by all three keys and post-incremented, so the third stall stores
					// 2.
					if (localTime - udtTime > 500) {
						// Windows measured from mBeginTime: under 60 s, under 180 s, and up to 300
						// s, each written to its own key.
						if (endTime - mBeginTime < 60 * 1000) {
							Prefs.putInt(mContext, "video_count_one_min", mCount++);
						} else if (endTime - mBeginTime < 180 * 1000) {
							Prefs.putInt(mContext, "video_count_three_mins", mCount++);
						} else {
							Prefs.putInt(mContext, "video_count_five_mins", mCount++);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static public void fireRawData(byte[] data) {
	}

	private native int Connect(String host, String port, String sessionId,
			int id);

	private native int RecvLoop();

	private native int Disconnect();

	private native int ReadKa();

	private native double ReadRTT();
	
	private native UDTInfo Info();
	
	private native int SetClear(int n);
	
	private native int SetBufSize(int size);

	public UDTAgent() {
		gAgent = this;
	}

	/**
	 * Returns 0 when it launches a thread, and -1 if one is already running, keeping the earlier
	 * settings. A Connect failure reports onError(1) and a RecvLoop failure onError(2), both from
	 * the background thread.
	 */
	public int Start(UdtEventListener event, final String host,
			final int port, final int nId, final String sessionId,
			int number, final Context context,
			SurfacePlayer.PlayMode playmode) {
		int ret = -1;
		if (mThread != null) {

		} else {
			mEvent = event;
			mConnectTimes = 0;
			mBeginTime = 0L;
			ret = 0;
			mContext = context;
			mHost = host;
			mPort = port;
			mSessionId = sessionId;
			mHasWritten = false;
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (0 != Connect(host, "" + port, sessionId, nId)) {
						mEvent.onError(1);
						Log.v("QC", "UDT  连接失败");
						return;
					}

					Log.v("QC", host + "//" + port + "//" + sessionId);

					String strTmpBuf = AssistApi.getUdtBufSize(context);
					// Clamps the configured size to 256..2048, so 4096 becomes 2048. A non-numeric
					// value throws NumberFormatException on this thread.
					int bufSize = Integer.parseInt(strTmpBuf);
					if (bufSize < 256) {
						bufSize = 256;
					}
					if (bufSize > 2048) {
						bufSize = 2048;
					}
					Log.v("QC", "SetBufSize  " + bufSize);
					SetBufSize(bufSize);
					// Blocks this thread; Stop calls Disconnect before joining it.
					if (RecvLoop() != 0) {
						Log.v("QC", "RecvLoop  fail");
						mEvent.onError(2);
					}
				}
			});
			mThread.start();
			mLogName = TimeFormatter.getInstance().format("MM-dd-HH-mm-ss");
			if (mDataWriter != null) {
				mDataWriter.flush();
			}
		}

		return ret;
	}

	/**
	 * Returns -1 if nothing was started; otherwise it disconnects natively and waits for the
	 * receive thread to finish.
	 */
	public int Stop() {
		int ret = 0;
		if (mThread == null) {
			ret = -1;
		} else {
			mConnectTimes = 0;
			Disconnect();
			try {
				mThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A later Start connects again.
			mThread = null;
		}
		return ret;
	}

	public int getKa() {
		return ReadKa();
	}

	public double getRtt() {
		return ReadRTT();
	}
	
	public UDTInfo getUDTInfo(){
		return Info();		
	}

	/**
	 * Schedules one flush of mDataWriter after mStoreVideoDuration seconds; with a duration of 0
	 * it runs at once.
	 */
	private void initTimer() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				if (null != mDataWriter) {
					mDataWriter.flush();
				}
			}
		};
		timer.schedule(task, (long) (mStoreVideoDuration * 1000));
	}
	
	/**
	 * Passes the flag to native SetClear and returns its result.
	 */
	public int setClearUDTFlag(int flag)
	{
	   return SetClear(flag);
	}
}
