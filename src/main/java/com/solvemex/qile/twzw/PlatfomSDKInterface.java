/*
 * Base class for channel SDK adapters. Subclasses must supply init, login and fixed-gem recharge.
 * Server, level, nickname and recharge reports, splash init, lifecycle forwarding, exit and
 * activity results all default to doing nothing.
 */
package com.solvemex.qile.twzw;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PlatfomSDKInterface {
	//初始化
	public abstract void SDKinit();
	//调用渠道方的显示登陆界面
	public abstract void SDKShowLogin(boolean login);	
	//充值接口
	public abstract void rechargeFixedGem(String storeName,String serverID, String roleName,
			String channel, int pid, int level, int money, int getGem,
			int additionalGem);
	//选择服务器之后,给渠道sdk报送他选择的服务器id
	public void  SDKLoginServer(final int serverID) {
	}
	//给渠道sdk报送角色的等级
	public void  SDKUpdateLevel(final int level) {
	}
	//给渠道sdk报送角色的昵称和id
	public void  SDKUpdateNickName(int pid,final String nickName) {
	}
	//给渠道sdk报送充值的状态
	public void  SDKRechargeReceive(final boolean result,final String msg) {
	}
	//在splash里初始化
	public void SDKSplashInit(Context splash) {
	}
	
	/**
	 * The lifecycle hooks are empty, so an adapter overrides only the events its SDK uses.
	 */
	public void SDKonStart() {
	}
	public void SDKonStop() {
	}
	public void SDKonBackPressed() {
	}
	public void SDKonResume() {
	}
	public void SDKonDestroy() {
	}
	public void SDKonPause() {
	}
	public void SDKExit() {		
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	/**
	 * Unless overridden, this logs and returns false.
	 */
	public boolean showExitGameAlert() {
		Log.i("kot", " ------------------- PlatfomSDKInterface:showExitGameAlert()");
		return false;
	}
}
