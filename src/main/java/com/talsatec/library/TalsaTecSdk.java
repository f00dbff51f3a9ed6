/*
 * Records microphone speech to an MPEG-4/AAC file, watches its loudness to stop on its own, and
 * uploads the file with the set text for evaluation. Setters chain configuration into mSetting and
 * fields. beginRecord checks permissions and text, then startOrStopAudioRecord starts the
 * recorder, resets the detection state and begins vadCore polling on mMicHandler. vadCore
 * reschedules itself until one of its stop paths calls stopRecord and, when speech ended or ran
 * too long, doEvaluating. doEvaluating passes the URL, text, file path, token and user ids to
 * UploadWordWaveTask and hands the first result string to a listener.
 */
package com.talsatec.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import talsatec.com.library.R;

public class TalsaTecSdk {
	private static final String AUDIO_FORMAT = "audio_format";
	private static final String LANGUAGE = "language";
	private static final String ISE_CATEGORY = "category";
	private static final String VAD_BOS = "vad_bos";
	private static final String VAD_EOS = "vad_eos";	
	private static final String FEEDBACK_TYPE = "feedback_type";
	private static final String ENGLISH_LEVEL = "english_level";

	private String mVoicePath;
	private String mContent;
	private String m4aFileName;
	private Context mContext;
	/**
	 * VAD_BOS and VAD_EOS are kept as strings and parsed with Integer.parseInt on each vadCore
	 * pass, so both are millisecond values; the constructor seeds 5000 and 1800.
	 */
	private HashMap<String,String> mSetting = new LinkedHashMap<String,String>();
	private OnVoiceEvaluateListener evaluateListener = null;
	private OnRecordListener recordListener = null;
	private boolean mRecording = false;
	
	/**
	 * Together the two flags encode the detection state: both false waits for speech; only _1
	 * means one loud sample was seen; only _2 means speech is confirmed; both mean quiet after
	 * speech, timed from mEffectiveStartTime.
	 */
	private boolean isEffectiveRecording_1  = false;
	private boolean isEffectiveRecording_2  = false;
	/**
	 * Set when recording starts, and both the idle limit and the overall speech limit are measured
	 * from it, not from the start of speech.
	 */
	private long mIdleStartTime = 0;
	private long mEffectiveStartTime = 0;
	private long mEffectiveDescendTime = 0;
	private long mTotalAlowTimeStamp = 1800;
	/**
	 * A negative value disables the overall speech limit, a positive one is a fixed limit in ms,
	 * and 0 uses mTotalAlowTimeStamp derived from the text.
	 */
	private int mSpeechTimeOut = -1;
	

	private MediaRecorder mMediaRecorder;
	private String mToken;


	
	/**
	 * These statics are shared by every instance and overwritten from resources by each
	 * constructor.
	 */
	private static String TALSATEC_URL;
	private static String TALSATEC_EVALUATE_TYPE;
	private static String TALSATEC_VOICE_FILE_EXT;
	private static String TALSATEC_USER;

	private String mUserId = "guest";

	// environment noise threshold in dB
	private int mEnvNoiseDB = 62;

	// reference amplitude for the dB calculation
    private int BASE = 1;
	// polling interval of the voice activity detection in ms
    private int SPACE = 20;
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's Looper, so
	 * vadCore runs on that thread.
	 */
	private Handler mMicHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			vadCore();
		}
	};


	public TalsaTecSdk(Context c) {
		mContext = c;
		Log.w("sdk_debug","TALSATEC_URL");
		TALSATEC_URL = mContext.getString(R.string.url_t02);
		mToken = mContext.getString(R.string.TOKEN);
		TALSATEC_EVALUATE_TYPE = mContext.getString(R.string.TALSATEC_EVALUATE_TYPE);
		TALSATEC_VOICE_FILE_EXT = mContext.getString(R.string.TALSATEC_VOICE_FILE_EXT);
		TALSATEC_USER = mContext.getString(R.string.TALSATEC_USER);
		mSetting.put(VAD_BOS,"5000");
		mSetting.put(VAD_EOS,"1800");
		mSetting.put(AUDIO_FORMAT, TalsaTecAudioFormat.m4a.name());
	}

	public TalsaTecSdk setCallbackListener(OnVoiceEvaluateListener listener) {
		evaluateListener = listener;
		return this;
	}

	public TalsaTecSdk setRecordListener(OnRecordListener listener) {
		recordListener = listener;
		return this;
	}

	/**
	 * Automatic stops in vadCore call this form, so their results reach evaluateListener only;
	 * without it the upload is skipped. onEvaluating fires after the task is started, and the
	 * callback receives only the first list element.
	 */
	public void doEvaluating() {
		Log.w("sdk_debug",mContent+":  "+m4aFileName);
		if(evaluateListener == null){
			Log.w("sdk_debug","evaluateListener 不能为空");
			return;
		}
		new UploadWordWaveTask(new UploadWordWaveTask.AsyncResponse() {
			@Override
			public void iComeFromServer(List<String> list) {
				evaluateListener.onEvaluateCallback(list.get(0));
			}
		}).execute(TALSATEC_URL, TALSATEC_EVALUATE_TYPE, mContent, TALSATEC_VOICE_FILE_EXT, m4aFileName, mToken, TALSATEC_USER,mUserId);
		evaluateListener.onEvaluating();
	}

	/**
	 * Uploads the same m4aFileName as the other form but reports to the given listener instead of
	 * evaluateListener.
	 */
	public void doEvaluating(final OnEvaluateListener listener){
		if(listener == null) return;
		new UploadWordWaveTask(new UploadWordWaveTask.AsyncResponse() {
			@Override
			public void iComeFromServer(List<String> list) {
				listener.onEvaluateCallback(list.get(0));
			}
		}).execute(TALSATEC_URL, TALSATEC_EVALUATE_TYPE, mContent, TALSATEC_VOICE_FILE_EXT, m4aFileName, mToken, TALSATEC_USER,mUserId);
		listener.onEvaluating();
	}
	public void beginRecord() {
		if (mRecording)
			return;
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(mContext,"请先获取写存储权限",Toast.LENGTH_LONG).show();
			return;
		}
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(mContext,"请先获取录音权限",Toast.LENGTH_LONG).show();
			return;
		}
		if(mContent == null){
			Toast.makeText(mContext,"还未设置语音文字，请使用 setText(String content)",Toast.LENGTH_LONG).show();
			return;
		}else if (mContent.length() == 0){
			Toast.makeText(mContext,"评测文字不能为空，请检查并使用 setText(String content)",Toast.LENGTH_LONG).show();
			return;
		}
		startOrStopAudioRecord();
	}

	public void stopRecord() {
		if (!mRecording)
			return;
		startOrStopAudioRecord();
	}

	/**
	 * Toggles on mRecording, which flips only after a successful start or a completed stop; a
	 * failed prepare returns early and leaves it false.
	 */
	private void startOrStopAudioRecord() {
		if (mMediaRecorder == null)
			mMediaRecorder = new MediaRecorder();
		if (!mRecording) {
			if(recordListener!=null){
				recordListener.onBeginRecord();
			}else if(evaluateListener!=null){
				evaluateListener.onBeginRecord();
			}
			// MediaRecorder needs the source set before the output format and the format before
			// the encoder.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setAudioChannels(1);
			mMediaRecorder.setAudioSamplingRate(22050);
			mMediaRecorder.setAudioEncodingBitRate(64000);
			// The chosen path is kept in m4aFileName, which doEvaluating later uploads.
			if(mVoicePath != null){
				m4aFileName = mVoicePath;
			}else{
				m4aFileName = HandleFileWhenRecord.generate_sDkFileName(mContext);
			}
			mMediaRecorder.setOutputFile(m4aFileName);
			try {
				mMediaRecorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				// The recording cannot start: the recorder is released and the listener is told
				// the recording stopped, while mRecording stays false.
				mMediaRecorder.release();
				mMediaRecorder = null;
				if(recordListener!=null){
					recordListener.onStopRecord();
				}else if(evaluateListener!=null){
					evaluateListener.onStopRecord();
				}
				return;
			}
			mMediaRecorder.start();
			// Resetting after start makes the idle and speech limits count from the moment audio
			// is captured.
			resetStatus();
			vadCore();
		} else {
			// The polling of this recording ends here, so a later recording starts a single one.
			mMicHandler.removeCallbacks(mUpdateMicStatusTimer);
			try {
				// The 200 ms sleep blocks the calling thread before stopping; stop throws when no
				// valid audio was captured, and that case falls back to reset.
				Thread.sleep(200);
				mMediaRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				mMediaRecorder.reset();
			}
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			if(recordListener!=null){
				recordListener.onStopRecord();
			}else if(evaluateListener!=null){
				evaluateListener.onStopRecord();
			}
		}
		mRecording = !mRecording;

	}

	// voice activity detection: stops the recording after idle time, after the
	// speech timeout, or after silence following speech, then polls again
	private void vadCore() {
		if (mMediaRecorder != null ) {
			// getMaxAmplitude returns the peak since its previous call, so each pass sees roughly
			// the last SPACE ms; samples at or below BASE skip all checks and just reschedule.
			double ratio = (double)mMediaRecorder.getMaxAmplitude()/BASE;
			if (ratio > 1) {
				// With BASE 1, an amplitude of 2000 gives about 66 dB, above the default 62 and
				// counted as speech, while 1000 gives 60 dB, counted as quiet.
				double db = 20 * Math.log10(ratio);
				if( !isEffectiveRecording_1 && !isEffectiveRecording_2){
					int vadbos =  Integer.parseInt(mSetting.get(VAD_BOS));
					// Idle timeout stops without evaluating; it is checked only while no speech
					// has been detected.
					if(System.currentTimeMillis() - mIdleStartTime > vadbos){
						Log.w("sdk_debug","空闲超过5s，自动停止：");
						stopRecord();
						return;
					}
					if(db > mEnvNoiseDB){
						isEffectiveRecording_1 = true;
					}
				}else{
					if(mSpeechTimeOut > 0){
						if(System.currentTimeMillis() - mIdleStartTime > mSpeechTimeOut){
							Log.w("sdk_debug","非空闲超过最大时间，自动停止：");
							stopRecord();
							doEvaluating();
							return;
						}
					} else if (mSpeechTimeOut == 0){
						if(System.currentTimeMillis() - mIdleStartTime > mTotalAlowTimeStamp){
							Log.w("sdk_debug","非空闲超过最大时间，自动停止：");
							stopRecord();
							doEvaluating();
							return;
						}
					}
					// A loud sample confirms speech only if the next sample is loud too; otherwise
					// both flags end false and waiting resumes.
					if(isEffectiveRecording_1 && !isEffectiveRecording_2){
						if(db > mEnvNoiseDB){
							isEffectiveRecording_2 = true;
						}
						isEffectiveRecording_1 = false;
					} else if(!isEffectiveRecording_1 && isEffectiveRecording_2){
						if(db <= mEnvNoiseDB){
							isEffectiveRecording_1 = true;
							mEffectiveStartTime = System.currentTimeMillis();
						}
					} else if(isEffectiveRecording_1 && isEffectiveRecording_2){
						// Speech ends once quiet has lasted longer than VAD_EOS since
						// mEffectiveStartTime; any loud sample clears _1 and the next quiet sample
						// restarts that timer.
						if(db <= mEnvNoiseDB){
							mEffectiveDescendTime = System.currentTimeMillis();
							int vadeos =  Integer.parseInt(mSetting.get(VAD_EOS));
							if(mEffectiveDescendTime - mEffectiveStartTime > vadeos){
								resetStatus();
								Log.w("sdk_debug","读完超过1.8s，自动停止：");
								stopRecord();
								doEvaluating();
								return;
							}
						}else{
							isEffectiveRecording_1 = false;
						}

					}
				}

			}
		}
		// Polling repeats every SPACE ms until a branch above returns or the recording is stopped.
		mMicHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
	}

	private void resetStatus(){
		mIdleStartTime = System.currentTimeMillis();
		mTotalAlowTimeStamp = getAllowTimeStamp();
		isEffectiveRecording_1  = false;
		isEffectiveRecording_2  = false;
		mEffectiveStartTime = 0;
		mEffectiveDescendTime = 0;
	}
	/**
	 * Allows 1800 ms plus 350 ms per character and per gap between words. For "hello world": 1800
	 * + 5·350 + 5·350 + 350 = 5650 ms. Repeated spaces create empty words that add only their gap.
	 */
	private long getAllowTimeStamp(){
		long stampTime = 1800;
		if(mContent != null){
			String[] words = mContent.split(" ");
			for (int i = 0; i < words.length; i++) {
				stampTime = stampTime + words[i].length()*350;
			}
			stampTime = stampTime + 350*(words.length-1);
		}
		return stampTime;
	}

	/**
	 * Trimming here lets beginRecord reject text made only of spaces; a null argument throws.
	 */
	public TalsaTecSdk setText(String text) {
		mContent = text.trim();
		return this;
	}

	public TalsaTecSdk setAudioFormat(TalsaTecAudioFormat format) {
		mSetting.put(AUDIO_FORMAT, format.name());
		return this;
	}

	/**
	 * Setting m4aFileName as well lets doEvaluating upload an existing file without recording
	 * first.
	 */
	public TalsaTecSdk setVoicePath( String path){
		mVoicePath = path;
		m4aFileName = mVoicePath;
		return this;
	}

	public TalsaTecSdk setLanguage(Language language) {
		mSetting.put(LANGUAGE, language.toString());
		return this;
	}

	public TalsaTecSdk setCategory(Category category) {
		mSetting.put(ISE_CATEGORY, category.name());
		return this;
	}


	public TalsaTecSdk setVadbos(int vadbos){
		mSetting.put(VAD_BOS, String.valueOf(vadbos));
		return this;
	}

	public TalsaTecSdk setVadeos(int vadeos){
		mSetting.put(VAD_EOS, String.valueOf(vadeos));
		return this;
	}

	public TalsaTecSdk setFeedbackType(FeedBackType feedBackType){
		mSetting.put(FEEDBACK_TYPE, String.valueOf(feedBackType));
		return this;
	}

	public TalsaTecSdk setEnglishLevel(EnglishLevel englishLevel){
		mSetting.put(ENGLISH_LEVEL, String.valueOf(englishLevel));
		return this;
	}

	public TalsaTecSdk setSpeechTimeout(int timeout){
		mSpeechTimeOut = timeout;
		return this;
	}

	/**
	 * Returns -1 without a recorder and 0 if the read throws. Each call resets the recorder's
	 * peak, so it competes with vadCore's readings.
	 */
	public double getAmplitude(){
		if (mMediaRecorder != null) {
			try {
				return (mMediaRecorder.getMaxAmplitude());
			} catch (Exception e) {
				return 0;
			}
		} else
			return -1;
	}

	public boolean isRecording() {
		return mRecording;
	}

	/**
	 * Threshold in dB compared against 20·log10(amplitude/BASE) for both the start and end of
	 * speech.
	 */
	public void setEnvDB(int db){
		mEnvNoiseDB = db;
	}

	public void setUserId(String userId){
		this.mUserId = userId;
	}

	public void setToken(String token){
		this.mToken = token;
	}

}
