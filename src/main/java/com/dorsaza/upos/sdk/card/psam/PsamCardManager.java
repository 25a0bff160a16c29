/*
 * Manages one PSAM slot through a two-state lifecycle held in the state and slot fields. init
 * moves QUITED to INITED and records the slot, exchange sends APDUs only while INITED, and quit
 * returns to QUITED. init, exchange and quit are synchronized on the instance, so their state and
 * slot updates cannot interleave; setConfig is not synchronized and does not touch state. Every
 * method first requires e.a() to be non-null with c() equal to h.LOGINED, and throws SdkException
 * otherwise.
 */
package com.dorsaza.upos.sdk.card.psam;

import android.os.RemoteException;
import android.util.Log;

import com.dorsaza.upos.sdk.action.Action;
import com.dorsaza.upos.sdk.action.a.e;
import com.dorsaza.upos.sdk.action.a.h;
import com.dorsaza.upos.sdk.action.b.c.c;
import com.dorsaza.upos.sdk.action.b.c.d;
import com.dorsaza.upos.sdk.card.cpu.Apdu;
import com.dorsaza.upos.sdk.exception.CallServiceException;
import com.dorsaza.upos.sdk.exception.SdkException;

import java.util.Map;

/**
 * 描述：SAM卡管理类
 */
public class PsamCardManager implements com.dorsaza.upos.sdk.b {

	// Log标志
	private static final String TAG = "PsamCardManager";

	// 卡槽索引号
	private b slot;

	// 默认状态
	private a state = a.QUITED;

	/**
	 * 描述：CPU卡复位
	 * 
	 * @param psamSlot
	 *            ：卡槽索引号
	 * 
	 * @return 是否复位成功
	 * @throws CallServiceException
	 */
	public synchronized boolean init(b psamSlot, byte[] ap) throws SdkException,
			CallServiceException {

		// 用户操作未登录
		if (e.a() == null
				|| (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in PsamCardManager init");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}

		// The slot is looked up by psamSlot.a(), and a null result rejects the call. A
		// RemoteException from the lookup is logged and rethrown as SdkException, so callers see
		// only SDK exceptions.
		try {
            // should be SlotType.SLOT_ICC_1 | SlotType.SLOT_ICC_2 |
            // SlotType.SLOT_ICC_3 | SlotType.SLOT_ICC_4 | SlotType.SLOT_ICC_5 |
            // SlotType.SLOT_ICC_6
		    if (e.a().b().b(psamSlot.a()) == null) {
                Log.e(TAG, "slot no " + psamSlot + " with no card slot");
                throw new SdkException();
            }
		} catch (RemoteException remoteException) {
		    Log.e(TAG, "", remoteException);
		    throw new SdkException();
		}

		// 获取状态
		if (state != a.QUITED) {
			Log.e(TAG, "psam slot "+slot+" not quited");
			throw new SdkException();
		}
		// The checks run in order: login, slot lookup, then state. A second init without a quit
		// therefore fails even for a different slot, and the log shows the previously stored slot.
		Action action = new com.dorsaza.upos.sdk.action.b.c.a(psamSlot,ap);
		action.execute(null);
		boolean ret = (Boolean)action.getRet();
		// Only a successful init changes the fields. On false the manager stays QUITED and slot
		// keeps its earlier value, so init can be retried.
		if(ret){
			state=a.INITED;
			slot=psamSlot;
		}
		return ret;
	}

	/**
	 * 描述：设置CPU卡配置
	 *
	 * @param options
	 *
	 * @return 配置成功:true  失败:false
	 * @throws CallServiceException
	 */
	public boolean setConfig(Map options) throws SdkException, CallServiceException {

		// 用户操作未登录
		if (e.a() == null
				|| (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in setConfig");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}
		// A null map counts as success: true is returned without building any action.
		if (options == null) {
			Log.e(TAG, "options is null");
			return true;
		}
		Action action = new d(options);
		action.execute(null);
		return (Boolean)action.getRet();
	}

	/**
	 * 描述：CPU卡APDU数据交换
	 * 
	 * @param apdu
	 *            ：apdu数据
	 * 
	 * @return 交换结果
	 * @throws CallServiceException
	 * @see StatusCode.java
	 */
	public synchronized int exchange(Apdu apdu) throws SdkException,
			CallServiceException {

		// 用户操作未登录
		if (e.a() == null
				|| (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in PsamCardManager exchange");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}
		if (state == a.INITED) {
			// The slot saved by init is used, not one supplied by the caller.
			Action action = new com.dorsaza.upos.sdk.action.b.c.b(slot,apdu);
			action.execute(null);
			return (Integer)action.getRet();
		} else {
			Log.e(TAG, "psam card is not inited");
			throw new SdkException();
		}
	}

	/**
	 * 描述：CPU卡下电
	 * 
	 * @throws CallServiceException
	 * @see StatusCode.java
	 */
	public synchronized void quit() throws SdkException, CallServiceException {

		// 用户操作未登录
		if (e.a() == null
				|| (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in PsamCardManager quit");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}
		if (state == a.INITED) {
			Action action = new c(slot);
			action.execute(null);
			// The result of the action is not read. state is reset only after execute returns
			// normally; if execute throws, state stays INITED.
			state = a.QUITED;
		} else {
			// Calling quit twice, or before any successful init, ends here with SdkException.
			Log.e(TAG, "psam card is not inited");
			throw new SdkException();
		}
	}

}
