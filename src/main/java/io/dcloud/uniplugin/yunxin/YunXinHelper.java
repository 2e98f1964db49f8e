/*
 * Holds one process-wide helper that logs the chat client in, sets up the call kit, starts
 * one-to-one calls and reports each call's duration to a JavaScript callback. init must run first:
 * it initializes EaseIM, adds a message listener and calls login. Only a successful login runs
 * initCallKit, on the main thread. That step registers VoiceCallActivity as the call screen and
 * adds the call listener. A call starts in startVideoCall, which stores the callback. An accept
 * command message sets startTime, and the end-of-call listener turns startTime into a duration for
 * mCallback. userMap collects nickname and avatar info for both callees and callers and is handed
 * to the call kit config.
 */
package io.dcloud.uniplugin.yunxin;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallEndReason;
import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallKitListener;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.base.EaseCallUserInfo;
import com.hyphenate.easecallkit.event.ConfirmCallEvent;
import com.hyphenate.easecallkit.livedatas.EaseLiveDataBus;
import com.hyphenate.easecallkit.utils.EaseCallAction;
import com.hyphenate.easecallkit.utils.EaseMsgUtils;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.hyphenate.easeui.provider.EaseSettingsProvider;
import com.hyphenate.exceptions.HyphenateException;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class YunXinHelper {
	/**
	 * Built once by getInstance; the context passed on that first call is kept for the life of the
	 * process.
	 */
	private static YunXinHelper mInstance;
	private EaseCallKitListener callKitListener;
	/**
	 * Keyed by user id; a repeated id overwrites the earlier entry, and the whole map is set on
	 * the call kit config after each change.
	 */
	private Map<String, EaseCallUserInfo> userMap = new HashMap<>();
	private EaseCallUserInfo easeCallUserInfo;
	private Context mContext;
	private YXCallReceiver callReceiver;
	
	public YunXinHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Double-checked creation; once an instance exists, the context argument is ignored.
	 */
	public static YunXinHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (YunXinHelper.class) {
				if (mInstance == null) {
					mInstance = new YunXinHelper(context);
				}
			}
		}
		return mInstance;
	}
	
	public void init(String userId, String authorization) {
		// Passes null options; EaseIM must be initialized before EMClient's chat manager is used
		// on the next line.
		EaseIM.getInstance().init(mContext, null);
		EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
			/**
			 * This method is invoked when new messages arrive.
			 *
			 * @param messages Received messages
			 */
			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				Log.e("chatManager", "onMessageReceived");
			}
			
			/**
			 * This method is invoked when new command messages arrive.
			 *
			 * @param messages Received messages
			 */
			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {
				for (EMMessage cmd : messages) {
					try {
						// Every message in the batch is inspected; one without CALL_RESULT
						// throws and is caught below.
						String callResult = cmd.getStringAttribute(EaseMsgUtils.CALL_RESULT);
						// The callee accepted: start timing the call and confirm it to the call UI
						if (EaseMsgUtils.CALL_ANSWER_ACCEPT.equals(callResult)) {
							startTime = System.currentTimeMillis();
							ConfirmCallEvent message = new ConfirmCallEvent();
							message.callAction = EaseCallAction.CALL_CONFIRM_CALLEE;
							message.calleeDevId = EaseCallKit.deviceId;
							message.result = EaseMsgUtils.CALL_ANSWER_ACCEPT;
							// Posted under the SINGLE_VIDEO_CALL key whatever call type was
							// started, so observers of that key get the confirmation.
							EaseLiveDataBus.get().with(EaseCallType.SINGLE_VIDEO_CALL.toString()).postValue(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			/**
			 * This method is invoked when new message read acks arrive.
			 *
			 * @param messages Received message read acks
			 */
			@Override
			public void onMessageRead(List<EMMessage> messages) {
				// Only the first acknowledgment in the batch is logged.
				Log.e("chatManager", "onMessageRead:" + messages.get(0).toString());
				try {
					Log.e("chatManager", "onMessageRead:" + messages.get(0).getStringAttribute(EaseMsgUtils.CALL_RESULT));
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * This method is invoked when new message delivery acks arrive.
			 *
			 * @param messages Received message delivery acks.
			 */
			@Override
			public void onMessageDelivered(List<EMMessage> messages) {
				Log.e("chatManager", "onMessageDelivered");
			}
			
			/**
			 * This method is invoked when messages recalled.
			 *
			 * @param messages Recalled message list that change the original messages to recall type message.
			 */
			@Override
			public void onMessageRecalled(List<EMMessage> messages) {
				Log.e("chatManager", "onMessageRecalled");
			}
			
			@Override
			public void onMessageChanged(EMMessage message, Object change) {
				Log.e("chatManager", "onMessageChanged" + message.getType());
			}
		});
		login(userId, authorization);
	}
	
	/**
	 * Runs only after a successful login, on the main thread. It registers VoiceCallActivity as
	 * the screen the call kit opens. The settings provider allows notification, sound and
	 * vibration for every message and keeps the speaker off.
	 */
	private void initCallKit() {
		EaseCallKitConfig callKitConfig = new EaseCallKitConfig();
		EaseCallKit.getInstance().init(mContext, callKitConfig);
		EaseCallKit.getInstance().registerVideoCallClass(VoiceCallActivity.class);
		EaseIM.getInstance().setSettingsProvider(new EaseSettingsProvider() {
			@Override
			public boolean isMsgNotifyAllowed(EMMessage message) {
				return true;
			}
			
			@Override
			public boolean isMsgSoundAllowed(EMMessage message) {
				return true;
			}
			
			@Override
			public boolean isMsgVibrateAllowed(EMMessage message) {
				return true;
			}
			
			@Override
			public boolean isSpeakerOpened() {
				return false;
			}
		});
		// Added after the call kit has been initialized, so the listener is set on a configured
		// kit.
		addCallKitListener();
	}
	
	private void addCallKitListener() {
		callKitListener = new EaseCallKitListener() {
			@Override
			public void onInviteUsers(Context context, String[] users, JSONObject ext) {
				Log.e("main", "onInviteUsers");
			}
			
			@Override
			public void onEndCallWithReason(EaseCallType callType, String channelName, EaseCallEndReason reason,
			                                long callTime) {
				Log.e("main", "onEndCallWithReason");
				// Duration is measured locally, not taken from callTime. It stays 0 if the call
				// was never accepted, because startVideoCall and the end of each call reset
				// startTime. Example: accepted at 1000 ms and ended at 61000 ms gives callTime 60000.
				if (mCallback != null) {
					long duration = 0;
					if (startTime != 0) {
						duration = System.currentTimeMillis() - startTime;
					}
					com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
					data.put("callTime", duration);
					mCallback.invoke(data);
				}
				// Reset even when no callback is stored, so the next call starts measuring from
				// zero.
				startTime = 0;
			}
			
			@Override
			public void onReceivedCall(EaseCallType callType, String from, JSONObject ext) {
				Log.e("main", "onReceivedCall" + from + ":" + ext.toString());
				Map<String, Object> map = new HashMap<>();
				try {
					// Caller info comes from the invite's ext keys fnickName and fheadImage,
					// stored under nickName and headImage so setUserInfo can read them. If either
					// key is missing, getString throws, the catch only prints it, and nothing is
					// cached for that caller.
					map.put("nickName", ext.getString("fnickName"));
					map.put("headImage", ext.getString("fheadImage"));
					setUserInfo(from, "nickName", "headImage", map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			
			@Override
			public void onCallError(EaseCallKit.EaseCallError type, int errorCode, String description) {
				Log.e("main", "onCallError" + description);
			}
			
			@Override
			public void onInViteCallMessageSent() {
				Log.e("main", "onInViteCallMessageSent");
			}
			
			
		};
		EaseCallKit.getInstance().setCallKitListener(callKitListener);
	}
	
	/**
	 * Skips the whole login when already connected as the same user. When connected as a different
	 * user, that user is logged out first, so only one account is signed in.
	 */
	void login(String userId, String authorization) {
		if (EMClient.getInstance().isConnected() && Objects.equals(EMClient.getInstance().getCurrentUser(), userId)) {
			return;
		}
		if (EMClient.getInstance().isConnected()) {
			EMClient.getInstance().logout(false);
		}
		EMClient.getInstance().login(userId, authorization, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Groups and conversations are loaded before the call kit is set up.
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				Log.e("main", "登录聊天服务器成功！");
				EaseThreadManager.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						initCallKit();
					}
				});
			}
			
			@Override
			public void onError(int code, String error) {
				// Failure is only logged, so initCallKit never runs and the call kit stays
				// unconfigured.
				Log.d("main", "登录聊天服务器失败！");
			}
			
			@Override
			public void onProgress(int progress, String status) {
				
			}
		});
	}
	
	/**
	 * Overwritten by each startVideoCall call; an end-of-call event reports to whichever callback
	 * was stored last.
	 */
	private JSCallback mCallback;
	/**
	 * Zero means no accepted call is being timed; the accept handler in init sets it, and call
	 * start and call end reset it.
	 */
	private long startTime = 0;
	
	/**
	 * Clears startTime and stores the callback before starting the call, so a call that is never
	 * accepted reports callTime 0. Callee info is read from param under nickName and headImage and
	 * cached before startSingleCall, so the call screen can show it. Exceptions are printed and
	 * not rethrown, so the callback is not invoked on failure.
	 */
	public void startVideoCall(String targetUserId, EaseCallType callType, Map<String, Object> param,
	                                JSCallback callback) {
		try {
			startTime = 0;
			mCallback = callback;
			setUserInfo(targetUserId, "nickName", "headImage", param);
			EaseCallKit.getInstance().startSingleCall(callType, targetUserId, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches info only when both values are present and non-null; otherwise nothing changes.
	 * Values are converted with toString, so any object type is accepted. Example: param
	 * {nickName: "A", headImage: "u"} for user x stores ("A", "u") under x and pushes the updated
	 * map to the call kit config.
	 */
	void setUserInfo(String targetUserId, String nickNameKey, String headImageKey, Map<String, Object> param) {
		if (param.get(nickNameKey) != null && param.get(headImageKey) != null) {
			easeCallUserInfo = new EaseCallUserInfo(param.get(nickNameKey).toString(), param.get(headImageKey).toString());
			userMap.put(targetUserId, easeCallUserInfo);
			EaseCallKit.getInstance().getCallKitConfig().setUserInfoMap(userMap);
		}
	}
	
}
