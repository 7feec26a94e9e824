/*
 * Holds one recommended game parsed from a JSON object. The game is kept as strings, a star rating
 * and a list of screenshot entries. It is Serializable, and toString summarises every field.
 */
package com.solvemex.gamesdk.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendGame implements Serializable {

	public static final long serialVersionUID = 1L;
	
	public String type = ""; 		//游戏类型
	public String name = "";        //游戏名称
	public String alias = "";       //游戏别名
	public String info = "";        //游戏简介
	public String size = "";        //游戏大小
	public String date = "";        //发布日期
	public String picture = "";  	//截图
	public String icon = "";        //游戏图标
	public String link = "";        //游戏链接
	public String os = "";          //支持的OS
	public String qr_code = "";     //游戏二维码
	public String home = "";		//游戏主页
	public String packageName = "";
	public String percent = ""; 	//好评率

	public int star;             	// 评分

	//截图列表
	public ArrayList<String> pictureList = new ArrayList<String>();

	public RecommendGame(JSONObject json) {
		try {
			type    = json.optString("type", "");
			// A missing stars key gives 4, not 0.
			star    = json.optInt("stars", 4);
			name    = json.optString("name", "");
			alias   = json.optString("alias", "");
			home	= json.optString("home", "");
			info    = json.optString("info", "");
			size    = json.optString("size", "");
			link    = json.optString("link", "");
			picture = json.optString("picture", "");
			icon    = json.optString("icon", "");
			// No fallback is passed here, so org.json's optString gives an empty string for a
			// missing key.
			packageName = json.optString("package_name");
			os      = json.optString("os", "");
			date    = json.optString("date", "");
			qr_code = json.optString("qr_code", "");

			// If sdk_pic is missing or not an array, optJSONArray returns null and length()
			// throws. The catch then leaves pictureList empty, while every field parsed above
			// stays set.
			JSONArray jsonArray = json.optJSONArray("sdk_pic");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				// Only the picture key of each array item is kept, in array order.
				pictureList.add(jsonObject.optString("picture"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Reports the screenshot count rather than the list contents.
		return "RecommendGame [type=" + type + ", name=" + name + ", alias=" + alias
				+ ", info=" + info + ", size=" + size
				+ ", date=" + date + ", picture=" + picture
				+ ", icon=" + icon + ", link=" + link
				+ ", os=" + os + ", qr_code=" + qr_code
				+ ", home=" + home + ", packageName=" + packageName
				+ ", percent=" + percent
				+ ", star="+star+", pictureList=" + pictureList.size() + "]";
	}


}
