/*
 * Holds the SDK build version string as one shared constant.
 */
package com.solvemex.gamesdk;

// 版本号配置
final class P7725SdkVersion {

	static final public String BUILD = "2.1.8 build1 "; // 此处修改版本号
	
}
