/*
 * Holds three groups of static app settings: local storage folders for downloaded PODs and logs,
 * URL templates for the driver and mobile services, and a list of control names that bypass
 * permission checks. The folder getters create their directory on demand and return a fixed path
 * string. The URL constants are format templates whose %s and %d slots are filled with
 * String.format, and most of them carry the @ServiceUrl or @LoginUrl host token rather than a real
 * host. IsAllow consults IsExclude first, and IsExclude fills the shared exclusion list the first
 * time it runs, so no separate setup call is needed.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts only as a namespace: it has no members of its own beyond the three static nested classes.
 */
public class AppSetingManager {
	
	/**
	 * Storage locations under the external storage root; each path string is built once when the
	 * class is first loaded, while the folders themselves are only created when a getter runs.
	 */
	public static class EM_TMSP_SAVE_URL{
		/**
		 * TMSP下载目录
		 */
		private static final String DOWN_POD_PATH = Environment.getExternalStorageDirectory()+"/iTMS/PODS/";
		
		
		/**
		 * TMSP LOG日志存放目录
		 */
		private static final String LOG_PATH = Environment.getExternalStorageDirectory()+"/iTms/";
		
		/**
		 * Creates the POD folder and any missing parents if it is absent, then returns the path
		 * with its trailing slash, so a file name can be appended directly, as in getDownPodPath()
		 * + name. The mkdirs result is not checked, so the same string comes back even when the
		 * folder could not be made.
		 */
		public static String getDownPodPath(){
			File file = new File(DOWN_POD_PATH);
			if(!file.exists())
				file.mkdirs();
			return DOWN_POD_PATH;
		}
		
		/**
		 * Same create-if-absent steps as getDownPodPath, applied to the log folder.
		 */
		public static String getLogPath(){
			File file = new File(LOG_PATH);
			if(!file.exists())
				file.mkdirs();
			return LOG_PATH;
		}
	}
	
	public static class EM_ServerAddress{
		//登录信息转换成业务信息地址(iTMS)
		public final static String SERVER_TO_LBS_CHANNEL = "https://@LoginUrl/Quantum.SaaS.LBS.MobileHost/Service/TMSToLBSChannel";
		
		//查询登录信息(iTMS)
		public final static String SERVER_ADDRESS = "https://@LoginUrl/LoginService/login/";
		
		//获取用户权限列表
		public final static String USER_SERVER_GET_ROLE_URL = "https://@ServiceUrl/DriverService/SDriver/UserSevice/ValidateUser/";
		
		//上传GPS地址
		public final static String SERVER_UPLOCATION_AUTO = "https://@LoginUrl/Quantum.SaaS.LBS.MobileHost/Service/UploadGPS/%s";
				
		//获取GPS上传命令
		public final static String SERVER_ISUPLOCATION_AUTO = "https://@ServiceUrl/DriverService/SDriver/GPSService/GetTrackingCommand/%s";
				
		//获取在途运单(分页)(iTMS)
		public final static String SERVER_GET_SHIPMENT_ONWAY = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetExecutingShipmentList/%s/%d/%d";
		
		//获取在途运单(分页)(iTMS)按运单号查询
		public final static String SERVER_GET_SHIPMENT_ONWAY_BY_ORDER = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetExecutingShipmentList/%s/%d/%d?shipmentID=%s";
				
		//获取运单详情(iTMS)
		public final static String SERVER_GET_SHIPMENT_DETAIL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetShipment/%s/%s";
				
		//获取在途运单详情(iTMS)
		public final static String SERVER_GET_SHIPMENT_ONWAY_DETAIL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetExecutingShipment/%s/%s";
		
		//运单上末端签收信息(iTMS)
		public final static String SERVER_GETSIGNIN_BY_GID = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetPODAndPODLineByOrder_Realse_GID/%s/%s";
		
		
		//更新运单上末端签收信息(iTMS)
		public final static String SERVER_UPSIGNIN_BY_GID = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/UpdatePODSign/%s";
		
		
		//获取运单代办任务(iTMS)
		public final static String SERVER_GETORL_BY_GID = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetORLBySGid/%s/%s";
		
				
		//更新运单代办任务(iTMS)
		public final static String SERVER_UPORL_BY_GID = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/UpORLPackage/%s";
						
		//获取消息通知
		public final static String USER_SERVER_GET_MES_URL = "https://@ServiceUrl/DriverService/SDriver/MessageService/GetNotification/%s/%s";
		/**
		 * Takes a single %s slot, one fewer than the notification list URL above.
		 */
		public final static String USER_SERVER_GET_MES_NUM_URL = "https://@ServiceUrl/DriverService/SDriver/MessageService/GetUnReadCount/%s";
		
		public final static String USER_SERVER_FEEDBACK = "https://@ServiceUrl/DriverService/SDriver/MessageService/FeedBackMessage/%s/%s";
	
		//查询类
		//查询订单列表
		public final static String DATA_QUERY_URL = "https://@ServiceUrl/MobileService/Scommon/query/%s/%s";
		//获取需要获得订单列表数量	
		public final static String DATA_QUERY_COUNT_URL = "https://@ServiceUrl/MobileService/Scommon/Query/GroupSum/";
		//获取订单缓存、配置数据
		public final static String DATA_CACHE_URL = "https://@ServiceUrl/MobileService/SBaseData/GetBaseData/%s/%s";
			
		
		/**
		 * 执行模块4项
		 */
		//获取未接任务数量
		public final static String EXECUTION_NOINTRUST_URL = "https://@ServiceUrl/MobileService/SExcute/GroupSum/notTender/";
		//获取未装车任务数量
		public final static String EXECUTION_NORECEIVER_URL = "https://@ServiceUrl/MobileService/SExcute/GroupSum/notPickUp/";
		//获取未送达任务数量
		public final static String EXECUTION_NOARRIVE_URL = "https://@ServiceUrl/MobileService/SExcute/GroupSum/notArrive/";
		//获取未确认任务数量
		public final static String EXECUTION_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SExcute/GroupSum/notConfirm/";
		/**
		 * 获取执行中的运单详情
		 */
		public final static String EXECUTION_DETAILS_URL = "https://@ServiceUrl/MobileService/SExcute/GetShipment/%s";
		/**
		 * 执行确认
		 */
		public final static String EXECUTION_CONFIRM_URL = "https://@ServiceUrl/MobileService/SExcute/ConfirmShipment/%s";
		/**
		 * 获取已送达任务数量
		 */
		public final static String EXECUTION_ARRIVAL3_URL = "https://@ServiceUrl/MobileService/SExcute/GroupSum/Arrive/";
		//列表查询
		public final static String EXECUTION_QUERY_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SExcute/GetList/query/GroupSum/";
		/**
		 * This line and the three below take two %d slots, so they need integral arguments:
		 * String.format(EXECUTION_QUERY_LIST_URL, 1, 20) gives .../GetList/query/1/20, while
		 * passing strings throws IllegalFormatConversionException.
		 */
		public final static String EXECUTION_QUERY_LIST_URL = "https://@ServiceUrl/MobileService/SExcute/GetList/query/%d/%d";
		public final static String EXECUTION_LIST_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SExcute/GetList/notConfirm/%d/%d";
		public final static String EXECUTION_LIST_NORECEIVER_URL = "https://@ServiceUrl/MobileService/SExcute/GetList/notPickUp/%d/%d";
		/**
		 * Unlike its neighbours, this one has three %s slots and targets the DriverService
		 * executing-shipment endpoint, so it needs three arguments of any type.
		 */
		public final static String EXECUTION_LIST_NOARRIVE_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetExecutingShipment/%s/%s/%s";
		/**
		 * Argument order is two integers, then one string; the BY_ORDER variant below adds a
		 * fourth %s as the shipmentID query parameter.
		 */
		public final static String EXECUTION_LIST_NOINTRUST_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetNotTenderAccept/%d/%d/%s";
		/*按运单查询未接运单*/
		public final static String EXECUTION_LIST_NOINTRUST_BY_ORDER_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetNotTenderAccept/%d/%d/%s?shipmentID=%s";
		/**
		 * Same two-integers-then-string order as EXECUTION_LIST_NOINTRUST_URL; the next line
		 * appends ?shipmentID=%s to search by shipment number.
		 */
		public final static String EXECUTION_LIST_ARRIVAL3_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetHistory/%d/%d/%s";
		public final static String EXECUTION_LIST_ARRIVAL3_BY_ORDER_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/GetHistory/%d/%d/%s?shipmentID=%s";
		//获取执行跟踪数据
		public final static String EXECUTION_GET_TRACK_URL = "https://@ServiceUrl/MobileService/SExcute/GetShipmentTracking/%s";
		//追加执行跟踪信息
		public final static String EXECUTION_ADD_TRACK_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/AddShipmentTracking/%s";
		//获取接受任务
		public final static String EXECUTION_ENTRUST_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/TenderAccept/%s/%s";
		/**
		 * 更新停靠点信息
		 */
		//预设临时停靠点信息
		public final static String EXECUTION_SET_STOP_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/ArriveShipmentStop/%s/%s";
		
		//获取停靠点信息
		public final static String EXECUTION_GET_STOP_URL = "https://@ServiceUrl/MobileService/SExcute/GetShipmentStop/%s/%s";
		
		//任务拒绝
		public final static String EXECUTION_REJECT_URL = "https://@ServiceUrl/DriverService/SDriver/ShipmentService/TenderReject/%s/%s";
		
		public final static String PLAN_DETAILS_URL  =  "https://@ServiceUrl/MobileService/SPlan/GetOrder/%s";
		/**
		 * 调度模块
		 */
		//获取运单状态统计代办事宜数量
		public final static String PLAN_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SPlan/GroupSum";
		/**
		 * 列表查询
		 */
		public final static String PLAN_QUERY_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SPlan/GetList/query/GroupSum/";
		/**
		 * The query-count URL above ends in a slash and has no slots, while this list URL takes
		 * two integers.
		 */
		public final static String PLAN_QUERY_LIST_URL = "https://@ServiceUrl/MobileService/SPlan/GetList/query/%d/%d";
		/**
		 * A leading %s followed by two %d slots, so the first argument may be any value but the
		 * last two must be integral.
		 */
		public final static String PLAN_LIST_URL = "https://@ServiceUrl/MobileService/SPlan/GetList/%s/%d/%d";
		/**
		 * Has no format slots, so the constant can be used as it stands.
		 */
		public final static String PLAN_CREATE_SHIPMENT_URL = "https://@ServiceUrl/MobileService/SPlan/CreateShipment";
		/*********************************************我有任务*************************************************/
		/**
		 * 获取订单项目详细
		 */
		public final static String ORDER_DETAILS_URL = "https://@ServiceUrl/MobileService/SOrder/GetOrder/%s";
		/**
		 * Takes two %s slots, one more than ORDER_DETAILS_URL above.
		 */
		public final static String ORDER_GOODS_DETAILS_URL = "https://@ServiceUrl/MobileService/SOrder/GetOrderLine/%s/%s";
		/**
		 * 列表查询
		 */
		public final static String ORDER_QUERY_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/query/GroupSum/";
		/**
		 * Each list URL in this block takes two %d slots, while the GroupSum counterparts below
		 * end in a slash and have none.
		 */
		public final static String ORDER_QUERY_LIST_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/query/%d/%d";
		public final static String ORDER_LIST_NOUPLOAD_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/noUpload/%d/%d";
		public final static String ORDER_LIST_NOPLAN_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/notPlan/%d/%d";
		public final static String ORDER_LIST_WAITRECEIPT_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/notReceipt/%d/%d";
		public final static String ORDER_LIST_RECENT3_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/Arrive/%d/%d";
		public final static String ORDER_LIST_ROUTE_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/notArrive/%d/%d";
		public final static String ORDER_LIST_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SOrder/GetList/notConfirm/%d/%d";
		/**
		 * 获取待办更新运单数
		 */
		public final static String ORDER_NOUPLOAD_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/noUpload/";
		public final static String ORDER_NOPLANS_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/notPlan/";
		public final static String ORDER_WAITRECEIPT_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/notReceipt/";
		public final static String ORDER_RECENT3_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/Arrive/";
		public final static String ORDER_ROUTE_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/notArrive/";
		public final static String ORDER_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SOrder/GroupSum/notConfirm/";
		public final static String ORDER_CONFIRM_URL = "https://@ServiceUrl/MobileService/SOrder/ConfirmOrder/%s";
/***************************POD相关*************************/
		public final static String ORDER_POD_ACCEPT_URL = "https://@ServiceUrl/MobileService/SOrder/POD/Accept/%s";
		/**
		 * Both download templates take the same two %s values and differ only in the endpoint
		 * name, Download versus DownloadImgStream.
		 */
		public final static String ORDER_POD_DOWNLOAD_URL = "https://@ServiceUrl/DriverService/SDriver/POD/Download/%s/%s";
		public final static String ORDER_POD_DOWNLOAD_STREAM_URL = "https://@ServiceUrl/DriverService/SDriver/POD/DownloadImgStream/%s/%s";
		public final static String ORDER_POD_UPLOAD_URL = "https://@ServiceUrl/DriverService/SDriver/POD/Upload/%s";
		/**
		 * Has three %s slots; its text is identical to QR_ORDER_POD_UPLOAD_STREAM_URL below, so
		 * both produce the same URL for the same arguments.
		 */
		public final static String ORDER_POD_UPLOAD_STREAM_URL = "https://@ServiceUrl/DriverService/SDriver/POD/UploadImgStreamOnce/%s/%s/%s";
		public final static String ORDER_POD_GET_BYORDERGID_URL = "https://@ServiceUrl/MobileService/SOrder/POD/GetPod/%s";
		public final static String QR_ORDER_POD_UPLOAD_STREAM_URL = "https://@ServiceUrl/DriverService/SDriver/POD/UploadImgStreamOnce/%s/%s/%s";
/***************************KPI*****************************/
		//报表
		public final static String REPORT_LIST_KPI_URL = "https://@ServiceUrl/MobileService/SReport/GetKpiList/query/%d/%d";
		public final static String REPORT_KPI_LIST_COUNT = "https://@ServiceUrl/MobileService/SReport/GetKpiList/query/GroupSum/";
		/**
		 * Ends in a slash with no slots, as does the details URL below, so neither needs
		 * String.format.
		 */
		public final static String REPORT_KPI_IMGDOWN_URL = "https://@ServiceUrl/MobileService/SReport/DownKpiImg/";
		public final static String REPORT_DETAILS_URL = "https://@ServiceUrl/MobileService/SReport/GetKpiDetails/query/";
		/*************************财务管理**************************/
//********************************发票**************************//
		//发票待办首页
		public final static String FINANCE_INVOICES_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SFinance/GroupSum/InvoiceNotConfirm/";
		public final static String FINANCE_INVOICES_NOCHECK_URL = "https://@ServiceUrl/MobileService/SFinance/GroupSum/InoviceNotStatement/";
		//发票列表查询接口
		public final static String FINANCE_INVOICES_LIST_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SFinance/GetInoviceList/NotConfirm/%s/%s";
		/**
		 * The status lists use %s where the query list uses %d; %s also formats integers, so the
		 * status lists accept ints or strings, but the query list accepts ints only.
		 */
		public final static String FINANCE_INVOICES_LIST_NOCHECK_URL = "https://@ServiceUrl/MobileService/SFinance/GetInoviceList/NotStatement/%s/%s";
		public final static String FINANCE_INVOICES_QUERY_LIST_URL = "https://@ServiceUrl/MobileService/SFinance/GetInoviceList/query/%d/%d";
		public final static String FINANCE_INVOICES_QUERY_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SFinance/GetInoviceList/query/GroupSum/";
		//发票详情接口
		public final static String FINANCE_INVOICES_DETAILS_URL = "https://@ServiceUrl/MobileService/SFinance/GetShipmentInvoice/%s";
		//确认发票接口
		public final static String FINANCE_INVOICES_CONFIRM_URL = "https://@ServiceUrl/MobileService/SFinance/ConfrimShipmentInvoice/%s";
		
//********************************账单**************************//
		//账单待办首页
		public final static String FINANCE_ACCOUNT_NOPAYMENT_URL = "https://@ServiceUrl/MobileService/SFinance/GroupSum/StatementNotPaid/";
		public final static String FINANCE_ACCOUNT_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SFinance/GroupSum/StatementNotApproved/";
		public final static String FINANCE_ACCOUNT_HASPAYMENT_URL = "https://@ServiceUrl/MobileService/SFinance/GroupSum/StatementPaid/";
		//账单列表查询接口
		public final static String FINANCE_ACCOUNT_LIST_NOPAYMENT_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatementList/NotPaid/%s/%s";
		/**
		 * Uses the same %s/%s pattern as the invoice status lists, so integer and string arguments
		 * both format.
		 */
		public final static String FINANCE_ACCOUNT_LIST_NOCONFIRM_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatementList/NotApproved/%s/%s";
		public final static String FINANCE_ACCOUNT_LIST_HASPAYMENT_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatementList/Paid/%s/%s";
		/**
		 * Accepts only integral arguments, like the invoice query list.
		 */
		public final static String FINANCE_ACCOUNT_QUERY_LIST_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatementList/query/%d/%d";
		public final static String FINANCE_ACCOUNT_QUERY_LIST_COUNT_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatementList/query/GroupSum/";
		//账单详情接口
		public final static String FINANCE_ACCOUNT_DETAILS_URL = "https://@ServiceUrl/MobileService/SFinance/GetStatement/%s";
		
/*********************************************二维码*************************************************/		
		
		
		//更新节点到达或离开时间
	    public final static String NODEARRIVAL_TIME = "https://203.0.113.10/DriverService/SDriver/ShipmentService/UpdateArriveOrDepartDate/";
		//QRcode扫描，在车上发出请求，获取更多的运单数量
		public final static String QRCODE_ONCAR_MORESHIPMENT = "https://203.0.113.10:9588/DriverService/SDriver/NipponPaint/ValidateLoginAndGetShipments";
		//QRcode到达该站点的时候
		public final static String QRCODE_NODE_ARRIVAL = "https://203.0.113.10:9588/DriverService/SDriver/NipponPaint/_ArriveStop/";
		//自动到达停靠点
		public final static String AUTO_ARRIVE_STOP = "https://@ServiceUrl/DriverService/SDriver/NipponPaint/AutoArriveStop/";
	}
	
	/*按钮权限判断，列表中的按钮不受权限限制。*/
	public static class CludeButtonList {
		
		/**
		 * Shared, mutable exclusion list filled by Registration. Each entry is either an exact
		 * control name or, when it contains $, a substring to search for.
		 */
		static List<String> ExcludeButtons = new ArrayList<String>();

		/**
		 * Runs from IsExclude on every check rather than once at startup; after the first fill the
		 * list stays non-empty, so later runs leave it unchanged.
		 */
		static void Registration(){
			// 只注册一次，避免重复添加
			if (!ExcludeButtons.isEmpty())
				return;
			ExcludeButtons.add("Login.loginBtn");
			// Contains a $, so IsExclude matches any control whose name contains btnBack, such as
			// Dashboard.btnBack.
			ExcludeButtons.add("$btnBack");
			ExcludeButtons.add("DashboardActivity.btnExit");
			/*POD相关零件集合*/
			ExcludeButtons.add("UploadPOD.uploadBtn");
			ExcludeButtons.add("UploadPOD.selectFromCameraBtn");
			ExcludeButtons.add("UploadPOD.selectFromDisk");
			ExcludeButtons.add("OrderAccept.acceptBtn");
			
			ExcludeButtons.add("PlanCreateShipment.btnCreateShipment");
			
		}
		
		/**
		 * Allows a control when it is in the exclusion list; otherwise it is allowed only when
		 * fucList holds an exact, case-sensitive match of its name, and a null fucList denies it.
		 * For example, IsAllow(0, "Login.loginBtn", null) is true, while IsAllow(0, "X.btnSave",
		 * list) is true only if list contains "X.btnSave".
		 */
		public static boolean IsAllow(final int userMark,String controlsName,
				List<String> fucList){
			if (!IsExclude(controlsName)){
				if(fucList != null){
					for (String name : fucList){
						// name.equals is called on each list entry, so a null entry in fucList
						// throws NullPointerException.
						if (name.equals(controlsName))
							return true;
					}
					return false;
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Walks the list in insertion order and returns true on the first hit. controlsName must
		 * not be null: the $ entry reaches controlsName.contains, which throws on null.
		 */
		public static boolean IsExclude(String controlsName){
			boolean isExclude = false;
			Registration();
			if (ExcludeButtons != null){
				for (String item : ExcludeButtons){
					// 以$开头的项按包含匹配
					if (item.indexOf("$") !=-1){
						// Every $ is removed and the rest is searched as a substring, so
						// "$btnBack" becomes "btnBack" and "Dashboard.btnBack" matches. This
						// applies to any entry containing $, not only one where it leads.
						if (controlsName.contains(item.replace("$", "")))
							return true;
					}
					// Exact matching applies to every entry, $ ones included; break ends the scan
					// once a match is found.
					if (item.equals(controlsName)){
						isExclude = true;
						break;
					}				
				}
			}
			return isExclude;

		}
	}
}
