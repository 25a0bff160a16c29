/*
 * Exposes four M1 card block operations: authenticate a block, read it, write it, and run an
 * operateBlock command on it. Each method runs the same guards in order. First, e.a() must be
 * non-null and its c() must equal h.LOGINED. Next, e.a().d() must be non-null. Last, the method's
 * own parameters are checked. Any failure is logged and thrown as SdkException. Only after all of
 * these does the method build one Action, execute it with a null argument, and return getRet()
 * unboxed as an int.
 */
package com.dorsaza.upos.sdk.card.m1;

import android.util.Log;

import com.dorsaza.upos.sdk.action.Action;
import com.dorsaza.upos.sdk.action.a.e;
import com.dorsaza.upos.sdk.action.a.h;
import com.dorsaza.upos.sdk.action.b.b.a;
import com.dorsaza.upos.sdk.action.b.b.c;
import com.dorsaza.upos.sdk.action.b.b.d;
import com.dorsaza.upos.sdk.b;
import com.dorsaza.upos.sdk.exception.CallServiceException;
import com.dorsaza.upos.sdk.exception.SdkException;

/**
 * M1卡相关操作类
 */
public class M1CardManager implements b {
	// Log tag
	private static final String TAG = "M1CardManager";

	/**
	 * 验证卡片当前块是否可以访问 需要在寻卡之后进行卡密码验证操作，验证通过才能
	 * 
	 * @param entity
	 *            authority 参数：模式（A、B）、密码、块号 @see AuthEntity.java
	 * @return 0 , 密码验证通过 非0，密码验证失败
	 */
	public int authority(AuthEntity entity) throws SdkException, CallServiceException {

		// 用户操作未登录
		if (e.a() == null || (e.a() != null && e.a().c() != h.LOGINED)) {
			// The second log line is guarded because e.a() may be null here, in which case the
			// first line simply prints null.
			Log.e(TAG, "main action is "+e.a()+" in M1CardManager authority");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}

		// 用户获取readerDrv失败
		if (e.a().d() == null) {
            // Passing the login check is not enough on its own: no action is built unless d() also
            // returns an object.
            Log.e(TAG, "failed to get reader when auth m1 card");
            throw new SdkException();
        }

		// Block number 0 is accepted. Only negative numbers, a null entity and a null password are
		// rejected, and no upper bound on the block number is checked here.
		if (entity == null || entity.getBlkNo() < 0 || entity.getPwd() == null) {
			Log.e(TAG, "params in authority error");
			throw new SdkException();
		}
		
		Action action = new a(entity);
		action.execute(null);
		// getRet() must hold an Integer at this point. A null result would throw
		// NullPointerException when unboxed for the int return.
		return (Integer) action.getRet();
	}

	/**
	 * 读取m1卡块数据
	 * 
	 * @param entity
	 *            readBlock
	 *            参数：块号、传入参数的块数据的data指针,返回的数据会存储在改地址里面
	 *            @see BlockEntity.java blockData @see StatusCode.java
	 */
	public int readBlock(BlockEntity entity) throws SdkException, CallServiceException{

		// 用户操作未登录
		if (e.a() == null || (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in M1CardManager readBlock");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}

		// 用户获取readerDrv失败
		if (e.a().d() == null) {
            Log.e(TAG, "failed to get reader when auth m1 card");
            throw new SdkException();
        }

		// readBlock uses the same checks as writeBlock: block data must be non-null for a read as
		// well as for a write.
		if (entity == null || entity.getBlkNo() < 0 || entity.getBlkData() == null) {
			Log.e(TAG, "params in readBlock error");
		    throw new SdkException();
		}
		Action action = new c(entity);
		action.execute(null);
		return (Integer) action.getRet();
	}

	/**
	 * 向m1卡块写入数据
	 * 
	 * @param entity
	 *            writeBlock 参数：块号、传入参数的块数据 @see BlockEntity.java blkData
	 * @return 0 , 写入成功 非0，写入失败
	 */
	public int writeBlock(BlockEntity entity) throws SdkException, CallServiceException{
		
		// 用户操作未登录
		if (e.a() == null || (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in M1CardManager writeBlock");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}

		// 用户获取readerDrv失败
		if (e.a().d() == null) {
            Log.e(TAG, "failed to get reader when auth m1 card");
            throw new SdkException();
        }

		if (entity == null || entity.getBlkNo() < 0 || entity.getBlkData() == null) {
			Log.e(TAG, "params in writeBlock error");
		    throw new SdkException();
		}
		Action action = new d(entity);
		action.execute(null);
		return (Integer) action.getRet();
	}

	/**
	 * 操作m1卡块数据
	 * 
	 * @param operateType
	 *            operateBlock
	 *            参数：操作类型（直接操作、存储、自增、自减）、块号、交互类型（缓存数据传输、数据装入）、缓存数据(只在样本装载时才有意义)
	 *            @see OperateTypeEnum
	 * @return 0 , 操作成功 非0，操作失败
	 */
	public int operateBlock(OperateTypeEnum operateType, int blkNo, int length,
			byte[] data) throws SdkException, CallServiceException {
		
		// 用户操作未登录
		if (e.a() == null || (e.a() != null && e.a().c() != h.LOGINED)) {
			Log.e(TAG, "main action is "+e.a()+" in M1CardManager operateBlock");
			if(e.a()!= null){
				Log.e(TAG, "main action status is "+e.a().c());
			}
			throw new SdkException();
		}

		// 用户获取readerDrv失败
		if (e.a().d() == null) {
            Log.e(TAG, "failed to get reader when auth m1 card");
            throw new SdkException();
        }

		// No entity is involved here. A length of 0 and an empty data array both pass, and length
		// is not compared with data.length.
		if (blkNo < 0 || length < 0 || data == null) {
			Log.e(TAG, "params in operateBlock error");
			throw new SdkException();
		}
		// This name is fully qualified because the simple name b already refers to the imported
		// interface com.dorsaza.upos.sdk.b.
		Action action = new com.dorsaza.upos.sdk.action.b.b.b(operateType,
				blkNo, length, data);
		action.execute(null);
		return (Integer) action.getRet();
	}
}
