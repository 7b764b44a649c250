/*
 * Lists paired Bluetooth devices as JSON and prints labels on a Bluetooth printer through
 * zpBluetoothPrinter. PrintLabel connects to an address, passes each string of a JSON array to
 * Draw_Content as one page, then disconnects. Draw_Content reads a '#'-separated page string
 * (width, height, then '*'-separated QRCODE, BARCODE or TEXT items), draws the items and prints.
 * The Activity given to the constructor launches intents, builds the printer and shows toasts.
 */
package com.galrifen.plugins;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Quantum Plugins (Bluetooth Printer)
 */
public class BTPrinter {	
	
	// Status
	private BluetoothAdapter myBluetoothAdapter;
	
	// Main Activity
	private Activity main;
	
	// Contructor
	public BTPrinter(Activity _main) {
		this.main = _main;
	}
	
	// 打开蓝牙设置
	public void openBlueToothSetting() {
		// -- 打开系统蓝牙设置界面。
		Intent mIntent = new Intent();
		mIntent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no settings screen can be started, the failure is only logged, so the caller gets no
		// signal.
		try {
			main.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取蓝牙设备
	public JSONArray ListBluetoothDevice() {
		// 打开蓝牙适配器
		JSONArray jArr = new JSONArray();
		// The default adapter is null on devices without Bluetooth, and then an empty array is
		// returned.
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (myBluetoothAdapter != null) {
			if (!myBluetoothAdapter.isEnabled()) {
				Intent enabler = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The enable request uses request code 2 and does not wait for an answer, so
				// listing goes on at once and may find no bonded devices on this call.
				main.startActivityForResult(enabler, 2);
			}
			// 获得已经配对的Remote设备
			Set<BluetoothDevice> pairedDevices = myBluetoothAdapter
					.getBondedDevices();

			// 列出设备.
			if (pairedDevices.size() > 0) {
				Iterator<BluetoothDevice> it = pairedDevices.iterator();
				while (it.hasNext()) {
					BluetoothDevice device = it.next();
					try {
						JSONObject jObj = new JSONObject();
						// Each entry has the form {"DeviceName": name, "BDAddress": address}, and
						// the address is what PrintLabel takes.
						jObj.put("DeviceName", device.getName());
						jObj.put("BDAddress", device.getAddress());
						jArr.put(jObj);
					} catch (JSONException ex) {
						// it will never happen.
						ex.printStackTrace();
					}
				}
			}
		}
		return jArr;
	}
	
	// 打印标签
	public String PrintLabel( String address, JSONArray Data ){
		zpBluetoothPrinter printer = new zpBluetoothPrinter(this.main);
		// 连接打印机
		if (printer.connect(address)) {
			String rs = "打印标签完成";
			// Each array element is one page. A failed page only overwrites rs and the loop goes
			// on, so the last failing index wins: if pages 0 and 2 fail, the message names page 2.
			for(int i=0;i<Data.length();i++){
				try {
					if (!Draw_Content(printer,Data.getString(i)))
						rs = "打印页面【"+ i +"】出错！";
				} catch (JSONException e) {
					// An element that can't be read as a string stops the remaining pages, after
					// disconnecting first.
					System.out.println("[GET_PRINT_DATA] PrintLabel：打印页面【"+ i +"】出错！");
					printer.disconnect();
					return "打印页面【"+ i +"】出错！";
				}
			}	
			// 三 . 断开与打印机的链接.
			printer.disconnect();
			return rs;
		} else {
			Toast.makeText(this.main, "连接打印机失败",Toast.LENGTH_LONG).show();
			return "连接打印机失败";
		}
	}
	
	// 打印数据
	public boolean Draw_Content(zpBluetoothPrinter printer, String PrintData ) {
		// Any parse error (missing field, non-numeric value) is caught below and returns false.
		// Items drawn before the error are not printed, because print is never reached.
		try{
			// 分解打印数据
			String[] print = PrintData.split("#");
			// 解析页面大小
			int w = Integer.parseInt(print[0]);
			// Example: "400#240#TEXT*10*20*Hi*3*1*1*false*false" gives w=400, h=240 and one text
			// item at (10,20).
			int h = Integer.parseInt(print[1]);
			
			System.out.println("[Draw_Content] w = " + w);
			System.out.println("[Draw_Content] h = " + h);
			
			// 页面设计
			printer.pageSetup(w, h);
			// 打印内容
			for( int i=2;i<print.length;i++ ){
				
				System.out.println("[Draw_Content] print["+i+"] = " + print[i]);
				
				// 分解参数
				String[] ps = print[i].split("\\*");
				// 打印类型
				String tp = ps[0];
				
				System.out.println("[Draw_Content] tp = " + tp);
				
				// 指定打印位置
				int x = Integer.parseInt(ps[1]);
				int y = Integer.parseInt(ps[2]);
				
				System.out.println("[Draw_Content] x | y = " + x + " | " + y);
				
				// 打印内容
				if(tp.equals("QRCODE")) {
					/*
					 drawQrCode(int x, int y, String content, int width, int rotate, int eccLevel);
					 x:二維碼打印的X座標
					 y:二維碼打印的Y座標
					 content:二維碼內容
					 width:二維碼寬度
					 rotate:旋轉參數（不旋轉）
					 eccLevel:原始堿基，一般默認1
					 */
					System.out.println("[Draw_Content] drawQrCode("+x+","+y+","+ps[3]+","+ps[4]+","+ps[5]+","+ps[6]+")");
					// QRCODE needs seven fields, with ps[4], ps[5] and ps[6] as integers.
					printer.drawQrCode(x, y, ps[3], Integer.parseInt(ps[4]),Integer.parseInt(ps[5]), Integer.parseInt(ps[6]));
				} else if(tp.equals("BARCODE")) {
					/*
					      x:條碼打印的X座標
					      y:條碼打印的Y座標
					      content:條碼內容
					      isDownside: 條碼內容顯示位置，true, false
					      codeType:條碼型號
					      width:條碼寬度
					      rotate:旋轉參數（不旋轉）
					 */
					boolean isDownside = false;
					// Only the exact string "true" turns the flag on, and any other value means
					// false.
					if( ps[5].equals("true") ){
						isDownside = true;
					} else {
						isDownside = false;
					}
					System.out.println("[Draw_Content] drawBarCode("+x+","+y+","+ps[3]+","+ps[4]+","+isDownside+","+ps[6]+","+ps[7]+")");
					// BARCODE needs eight fields: ps[4], ps[6] and ps[7] integers and ps[5] the
					// flag.
					printer.drawBarCode(x, y, ps[3], Integer.parseInt(ps[4]),isDownside, Integer.parseInt(ps[6]), Integer.parseInt(ps[7]));
				} else if(tp.equals("TEXT")) {
					/*
					 * drawText(int x, int y, String printText, int fontType, int xMulti, int yMulti, boolean bold,
							boolean rotate);
					      x:文字打印的X座標
					      y:文字打印的Y座標
					      printText:文字內容
					      fontType:內置字型
					      xMulti:倍寬
					      yMulti:倍長
					      bold:否加粗
					      rotate:是否旋轉
					 */
					
					boolean bold = false;
					
					if(ps[7].equals("true")){
						bold = true;
					} else {
						bold = false;
					}
					
					boolean isRotate = false;
					
					if(ps[8].equals("true")){
						isRotate = true;
					} else {
						isRotate = false;
					}
					System.out.println("[Draw_Content] drawText("+x+","+y+","+ps[3]+","+ps[4]+","+ps[5]+","+ps[6]+","+bold+","+isRotate+")");
					// TEXT needs nine fields: ps[4] to ps[6] integers and ps[7], ps[8] flags. The
					// page prints once, after all items are drawn.
					printer.drawText(x, y, ps[3],Integer.parseInt(ps[4]),Integer.parseInt(ps[5]),Integer.parseInt(ps[6]),bold,isRotate);
				}
			}
			System.out.println("[Draw_Content] over = 0 | 0");
			// 启动打印
			printer.print(0, 0);  //參數為打印每頁的頁碼，和起始位置(一般不用變動)
			return true;
		} catch(Exception e){
			Toast.makeText(this.main, "解析打印数据出错！",Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	
}
