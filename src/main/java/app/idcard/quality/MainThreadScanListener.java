/*
 * Wraps an OnIdCardScanListener so that each callback is reposted through MainThreadExecutor and
 * reaches the wrapped listener from there, with the same arguments captured as final values. The
 * detector and scan service can call it from their task code and go on at once, because the
 * wrapped listener runs later. Objects such as IdCardInfo are passed by reference, so the main
 * thread sees the same instances.
 */
package app.idcard.quality;

import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;
import com.sensetime.senseid.sdk.ocr.quality.common.util.MainThreadExecutor;
import com.sensetime.senseid.sdk.ocr.quality.id.IdCardInfo;
import com.sensetime.senseid.sdk.ocr.quality.id.OnIdCardScanListener;

public class MainThreadScanListener implements OnIdCardScanListener {

	/**
	 * Called inside each posted task without a null check, so it must be non-null when a callback
	 * arrives.
	 */
	public final OnIdCardScanListener listener;

	public MainThreadScanListener(OnIdCardScanListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFailure(final ResultCode resultCode, final int httpCode, final int cloudStatus,
			final String requestId, final IdCardInfo data) {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(resultCode, httpCode, cloudStatus, requestId, data);
			}
		});
	}

	@Override
	public void onInitialized() {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onInitialized();
			}
		});
	}

	@Override
	public void onNetworkCheckBegin() {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onNetworkCheckBegin();
			}
		});
	}

	@Override
	public void onOneSideSuccess(final IdCardInfo idCardInfo) {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onOneSideSuccess(idCardInfo);
			}
		});
	}

	@Override
	public void onQualityInfoUpdate(final int side, final float incomplete, final float highLight,
			final float dimLight,
			final float blurry, final float occluded, final float normal) {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onQualityInfoUpdate(side, incomplete, highLight, dimLight,
						blurry, occluded, normal);
			}
		});
	}

	@Override
	public void onSuccess(final int httpCode, final int cloudStatus, final String requestId,
			final IdCardInfo data) {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(httpCode, cloudStatus, requestId, data);
			}
		});
	}
}
