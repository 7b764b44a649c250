/*
 * Client calls to the driver server and to public map endpoints, each returning a parsed result or
 * throwing. Server calls read the LBS token and the server base URL from the ClientApplication
 * singleton and throw the expired-authorization message when the token is null or empty. They then
 * append a path and a tokenID query to the base and send the request through HttpUtil. Several
 * endpoints return their JSON object wrapped in a quoted string, so the reply is unwrapped before
 * parsing, and success is judged by the IsPass flag. getExecuteList calls getExecuteDetail once
 * per shipment to assemble an enclosure request object.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.bgservice.AutoTrackListModel;
import com.galrifen.Tmsp7.baidulocation.bean.BaiduConvResult;
import com.galrifen.Tmsp7.baidulocation.bean.BaiduGeoResult;
import com.galrifen.Tmsp7.baidulocation.bean.QRLbsmodel;
import com.galrifen.Tmsp7.bgservice.ResponseModel;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 实现和服务器的交互，进行数据的获取和提交等等功能。
 */
public class ServerProxyImpl extends ServerProxy {
	
	//内部类
	public interface OnCatchExceptionListener
	{

		/**
		 * Receives an error message as plain text.
		 */
		void setException(String exception);
	}
	
	//异常监听回调事件
	public OnCatchExceptionListener catchExceptionListener;
	public SharedPreferences mQRCodeTokenID;
	
	//存储签到异常文字
	private String exceptionStr = "用户授权过期，请注销用户后重新登录！";
	
	//app上下文信息
	private ClientApplication app;
	
	
	/**
	 * 功能描述:
	 * 构造函数（主要初始化Client应用上下文）
	 */
	public ServerProxyImpl(Context context) {
		app = ClientApplication.getInstance();
	}
	
	/** 
	 * @Title: setOnCatchExceptionListener 
	 * @Description: 异常回调 
	 * @param exceptionListener
	 * @return void
	 */
	public void setOnCatchExceptionListener(OnCatchExceptionListener exceptionListener)
    {
        // Replaces any listener set before; passing null clears it.
        this.catchExceptionListener  = exceptionListener;
    }
    
    /** 
     * @Title: updateInOutEvent 
     * @Description:  更新Enclosure入场信息
     * @param data
     * @throws Exception
     * @return void
     */
	public void updateInOutEvent(JSONArray data) throws Exception {
		// Posts the given enclosure in/out records to the server; it returns nothing and reports
		// failure only by throwing.
		System.out.println("[rail] >>> updateInOutEvent");
		
		//获取TokenID,作为用户验证使用
		String token_id = ClientApplication.getInstance().getCurLbsTokenID();
		String server = ClientApplication.getInstance().getUserServer();
		
		//非法用户
		if(token_id == null || token_id.equals("")){
			throw new Exception(exceptionStr);
		}
		
		String actUrl = server+"Driver/EnclosureInOutEvent?tokenID="+token_id;
		System.out.println("[rail] >>> url = "+HttpUtil.maskToken(actUrl));
		System.out.println("[rail] >>> data = "+data.toString());
		
		//封装请求参数
		JSONObject param = new JSONObject();
		// The token is sent twice, in the query string and as TOKEN_ID in the body, next to the
		// record array.
		param.put("TOKEN_ID",token_id);
		param.put("ENCLOSURE_TRACKING_LIST",data);
		
		String json = HttpUtil.getStringByPost(actUrl,param.toString());
		JSONObject result = new JSONObject(json);
		System.out.println("[rail] >>> result = "+result);
		//通过IsPass判断是否成功
		if(result != null && result.getBoolean("IsPass")){
			System.out.println("[rail] >>> updateInOutEvent = OK");
		}
	}
	
	/** 
	 * @Title: getExecuteDetail 
	 * @Description: 获取指定运单的站点列表
	 * @return JSONArray
	 */
    public JSONArray getExecuteDetail(String ttid,String shipment_id) throws Exception {
    	
    	// Fetches one shipment and returns its stop array, or null when the server answers IsPass
    	// false.
    	System.out.println("[Execute] >>> getExecuteDetail = "+ttid+" | "+shipment_id);

    	//获取TokenID,作为用户验证使用
		String token_id = ClientApplication.getInstance().getCurLbsTokenID();
		String server = ClientApplication.getInstance().getUserServer();

		//非法用户
		if(token_id == null || token_id.equals("")){
			throw new Exception(exceptionStr);
		}
    	
    	//获取请求实例#param参数
		String actUrl = server+"Driver/GetShipment?tokenID="
				+token_id+"&shipmentGID="+shipment_id+"&ttID="+ttid;
		System.out.println("[Execute] >>> url = "+HttpUtil.maskToken(actUrl));
		JSONArray ret = null;
		
		//获取请求返回值
		String json = HttpUtil.getStringByGet(actUrl);
		// Strips the first and last character (the wrapping quotes) and then every backslash, e.g.
		// "{\"IsPass\":true}" becomes {"IsPass":true}; a reply shorter than two characters makes
		// substring throw.
		json = json.substring(1, json.length()-1).replace("\\","");
		JSONObject result = new JSONObject(json);
		
		//返回执行清单
		if(result != null && result.getBoolean("IsPass")){
			// getJSONObject and getJSONArray throw when Shipment or ShipmentStopList is absent, so
			// a passing reply must carry both.
			JSONObject order = result.getJSONObject("Shipment");
			ret = order.getJSONArray("ShipmentStopList");
		}
		return ret;
    }
    
    /** 
	 * @Title: getExecuteList 
	 * @Description: 获取指定用户的运输计划列表
	 * @return JSONObject
	 */
    public JSONObject getExecuteList() throws Exception {
    	
    	//获取TokenID,作为用户验证使用
		String token_id = ClientApplication.getInstance().getCurLbsTokenID();
		String server = ClientApplication.getInstance().getUserServer();
		
		//非法用户
		if(token_id == null || token_id.equals("")){
			throw new Exception(exceptionStr);
		}
    	
    	//获取请求实例#param参数
		String actUrl = server+"Driver/GetProcessingShipmentList?tokenID="
				+token_id+"&shipmentID=&pageSize=100&pageNo=1&isAccurateMatch=";
		System.out.println("[Execute] >>> url = "+HttpUtil.maskToken(actUrl));

		//获取请求返回值
		String json = HttpUtil.getStringByGet(actUrl);
		System.out.println("[Execute] >>> result = "+json);
		// Same quote-and-backslash unwrapping as in getExecuteDetail.
		json = json.substring(1, json.length()-1).replace("\\","");
		JSONObject result = new JSONObject(json);
		JSONObject data = null;
		
		//返回执行清单
		if(result != null && result.getBoolean("IsPass")){
			//返回运输单列表
			JSONArray list = result.getJSONArray("MobileShipmentList");
			// getJSONArray has already thrown if MobileShipmentList is missing, so list is
			// non-null here.
			System.out.println("[Execute] list = "+list.length());
			
			//循环获取运单信息
			if(list != null && list.length() > 0){
				
				//封装为ENCLOSURE_LIST
				JSONArray orders = new JSONArray();
				
				for(int i=0;i<list.length();i++){
					//获取运单标识
					String ttid = list.getJSONObject(i).getString("TTID");
					String shipment_id = list.getJSONObject(i).getString("SHIPMENT_GID");
					// One extra GET per shipment; any failing detail request aborts the whole
					// list.
					JSONArray detail = getExecuteDetail(ttid,shipment_id);
					
					//单个运单详情
					if(detail != null && detail.length() > 0){
						System.out.println("[Execute] ords = "+detail.length());
						//添加到Enclosure列表中
						for(int j=0;j<detail.length();j++){
							// One entry per stop, e.g. two shipments with 3 and 0 stops give 3
							// entries, each with an empty ENCLOSURE_VERSION.
							JSONObject enclosure = new JSONObject();
							enclosure.put("TT_ID",ttid);
							enclosure.put("SHIPMENT_GID",shipment_id);
							enclosure.put("LOCATION_GID",
									detail.getJSONObject(j).getString("LOCATION_GID"));
							enclosure.put("ENCLOSURE_VERSION","");
							orders.put(enclosure);
						}
					}
					
				}
				
				//执行计划清单
				if(orders.length() > 0){
					// data stays null when IsPass is false, no shipments come back, or no shipment
					// has stops, and the method then returns null.
					data = new JSONObject();
					data.put("ENCLOSURE_LIST",orders);
				}
			}
			
			//添加用户Token信息
			if(data != null){
				// TOKEN_ID is added only to a built object, next to ENCLOSURE_LIST.
				data.put("TOKEN_ID",token_id);
			}
		}
    
    	return data;
    }
    
    /** 
     * @Title: getEnclosureList 
     * @Description: 获取Enclosure信息
     * @param data
     * @throws Exception
     * @return JSONArray
     */
	public JSONArray getEnclosureList(JSONObject data) throws Exception {
		 //获取TokenID,根据用户提交数据
		 String token_id = ClientApplication.getInstance().getCurLbsTokenID();
		 String server = ClientApplication.getInstance().getUserServer();

		 //非法用户
		 if(token_id == null || token_id.equals("")){
			throw new Exception(exceptionStr);
		 }
		
		 //获取请求实例
		 String actUrl = server+"Driver/GetEnclosureList?tokenID="+token_id;
		 // data must be non-null because its toString() is the POST body; this reply is parsed as
		 // is, with no unwrapping.
		 String json = HttpUtil.getStringByPost(actUrl,data.toString());
		 System.out.println("[Enclosure] >>> url = "+HttpUtil.maskToken(actUrl));
		 System.out.println("[Enclosure] >>> data = "+HttpUtil.maskToken(String.valueOf(data)));
		 System.out.println("[Enclosure] >>> result = "+json);
		 JSONObject result = new JSONObject(json);
		 JSONArray ret = null;
		 
		 //返回ENCLOSURE_DATA
		 if(result != null && result.getBoolean("IsPass")){
			 // Returns the Data array on success and null when IsPass is false.
			 ret = result.getJSONArray("Data");
		 }
		 return ret;
	 }
	
	  /** 
	  * @Title: autoAddTracking
	  * @Description: 自动上传数据
	  * @throws Exception
	  * @return ResponseModel
	  */
    public ResponseModel autoAddTracking(List<AutoTrackListModel> autoTracklistModels) throws Exception {
        // A null list returns null without any network call.
        if (autoTracklistModels != null)
        {
        	 //获取TokenID,作为用户验证使用
    		 String token_id = ClientApplication.getInstance().getCurLbsTokenID();
    		 String server = ClientApplication.getInstance().getUserServer();

    		 //非法用户
    		 if(token_id == null || token_id.equals("")){
    			throw new Exception(exceptionStr);
    		 }
    		
    		 //获取请求实例
    		 String actUrl = server+"MobileGPS/UploadGPS?tokenID="+token_id;
    		 System.out.println("[autoAddTracking] >>> url = "+HttpUtil.maskToken(actUrl));

            //获取请求返回值，并且封装为Info实体类
             ResponseModel result = new ResponseModel ();

			  //数据转换为json
			 Log.e("自动上传数据大小",Convert.JsonFuction.ObjectToJson(autoTracklistModels).getBytes("UTF-8").length+"");
		     // Builds the JSON array by hand from each element's JSON: two items give "[a,b]" and
		     // an empty list gives "[]".
		     String autoTrackData = autoTracklistModels.isEmpty() ? "[]" : "[";
		     for (int i=0;i<autoTracklistModels.size();i++)
		     {
		         String temp = Convert.JsonFuction.ObjectToJson(autoTracklistModels.get(i)) ;
		         if(i == autoTracklistModels.size()-1){
		             autoTrackData += temp+"]";
		         }else{
		             autoTrackData += temp+",";
		         }
		     }
			 System.out.println("[autoAddTracking] >>> data = "+autoTrackData);

             //提交数据
             String json = HttpUtil.getStringByPost(actUrl,autoTrackData);
			 System.out.println("[autoAddTracking] >>> result = "+json);
			 // Same quote-and-backslash unwrapping as the driver GETs before the reply is mapped
			 // to ResponseModel.
			 json = json.substring(1, json.length()-1).replace("\\","");

             //解析json字符串为ResponseModel类
             java.lang.reflect.Type baseType = new TypeToken<ResponseModel>(){}.getType();
             result = ((ResponseModel)Convert.JsonFuction.JsonToObject(json, baseType));
            return  result;
        }else
        {
            Log.d("test==","case by List is null");
            return null;
        }
    }
	
	//百度坐标转换处理
    public BaiduConvResult ToBaiduPoi(String longitude,String latitude) throws Exception
    {
    	Log.d("[ToBaiduPoi]",longitude+"/"+latitude);
    	// Coordinates go in longitude,latitude order to the map service's coordinate conversion
    	// endpoint.
    	String actUrl = "http://api.map.baidu.com/geoconv/v1/?coords="+longitude+","+latitude+"&from=1&to=5&ak=YOUR_BAIDU_AK";
    	//向服务器请求并获取返回值
        BaiduConvResult info = new BaiduConvResult();

         try {
             //提交请求
             String result = HttpUtil.getStringByGet(actUrl);

             java.lang.reflect.Type baseType = new TypeToken<BaiduConvResult>(){}.getType();
             // The map reply is parsed directly, with no unwrapping; errors are printed and
             // rethrown.
             info =  (BaiduConvResult)Convert.JsonFuction.JsonToObject(result, baseType);
         }catch (Exception e)
         {
             e.printStackTrace();
             throw e;
         }
         Log.d("test==","uploadBDLocation 上传一条百度定位信息"+ info);
         return info;
    }
    
    //二维码定位数据上传
    public ResponseModel autoAddQRTracking(List<QRLbsmodel> qrLbsmodels, String tokenID) throws Exception {
         // A null list returns null with no request; otherwise the points are posted to the same
         // upload endpoint as autoAddTracking, using the application's token.
         if (qrLbsmodels != null)
         {
        	 //获取TokenID,作为用户验证使用
    		 String token_id = ClientApplication.getInstance().getCurLbsTokenID();
    		 String server = ClientApplication.getInstance().getUserServer();

    		 //非法用户
    		 if(token_id == null || token_id.equals("")){
    			throw new Exception(exceptionStr);
    		 }
    		 
             //获取请求返回值，并且封装为Info实体类
             ResponseModel result = new ResponseModel ();
             String actUrl = server+"MobileGPS/UploadGPS?tokenID="+token_id;

             try {
                 //数据转换为json
                 String autoTrackData = qrLbsmodels.isEmpty() ? "[]" : "[";
                 for (int i=0;i<qrLbsmodels.size();i++)
                 {
                     String temp = Convert.JsonFuction.ObjectToJson(qrLbsmodels.get(i)) ;
                     if(i == qrLbsmodels.size()-1){
                         autoTrackData += temp+"]";
                     }else{
                         autoTrackData += temp+",";
                     }
                 }

                 //提交数据
                 String json = HttpUtil.getStringByPost(actUrl,autoTrackData);

                 //解析json字符串为ResponseModel类
                 java.lang.reflect.Type baseType = new TypeToken<ResponseModel>(){}.getType();
                 // The reply is parsed as returned, with no quote or backslash stripping.
                 result = ((ResponseModel)Convert.JsonFuction.JsonToObject(json, baseType));

                 return  result;
             }catch (Exception e)
             {
                 e.printStackTrace();
                 throw e;
             }
         }else {
             return null;
         }

    }
     
   /** 
	* @Title: getAddressByLocation
	* @Description: 根据经纬度坐标获取地址信息
	* @param lat
	* @param lng
	* @return BaiduGeoResult
	*/
   public BaiduGeoResult getAddressByLocation(String lat,String lng) {
       BaiduGeoResult info = null;
       //拼接时不要忘记填写秘钥：ak
       String requestURL = "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location="+
               lat+","+lng+"&output=json&pois=0&coordtype=wgs84ll";
       try {
    	   //通过HttpUtil工具类从Http获取网络返回值
    	   String result = HttpUtil.getStringByGet(requestURL);  
           java.lang.reflect.Type baseType = new TypeToken<BaiduGeoResult>(){}.getType();
           info =  (BaiduGeoResult)Convert.JsonFuction.JsonToObject(result, baseType);
           Log.d("romateCity","romateString:"+result);
       }catch (Exception e){
           // Failures are swallowed, so callers get null for both network and parse errors.
           e.printStackTrace();
       }
       return info;
   }


    //自动进站处理
    public ResponseModel AutoArriveStop(String addressStr){
        //获取请求返回值
        ResponseModel result = new ResponseModel ();

        //定义请求后缀
        String url = "https://@ServiceUrl/DriverService/SDriver/NipponPaint/AutoArriveStop/";
        // Token and addressStr are appended as path segments after the resolved template, e.g.
        // ".../AutoArriveStop/" + token + "/" + addressStr.
        String actUrl = ServerProxy.getActualUrl(url)+ ClientApplication.getInstance().getCurLbsTokenID()+"/"+addressStr;

        //获取请求返回值
        try {
            //提交数据
            String json = HttpUtil.getStringByPost(actUrl,"");

            //解析json字符串为ResponseModel类
            java.lang.reflect.Type baseType = new TypeToken<ResponseModel>(){}.getType();
            result = ((ResponseModel)Convert.JsonFuction.JsonToObject(json, baseType));
        }catch (Exception e)
        {
            // Exceptions are swallowed; the method then returns the blank ResponseModel created at
            // the start.
            e.printStackTrace();
        }
        return result;
    }

}
