package com.solritia.locator_gprs.utils.models;

/**
 * Shared codes for SMS message types and for locator, alarm and tracker states. Where a name has
 * both an int and a String form, the two must carry the same value, because some code compares
 * numbers and some compares text.
 */
public class SMSTypes {

	// ?Status:0:1
	public static final int SMSType0 = 0; // 接收安全器狀態

	public static final int SMSType1 = 1; // 接收Alarm狀態

	public static final int SMSType2 = 2; // 接收位置資訊

	public static final int SMSType3 = 3; // PDA訊息

	public static final int SMSType4 = 4; // OR外出提醒

	public static final int SMSType5 = 5; // OR不要忘記

	public static final String SMSType5Str = "5"; // OR不要忘記

	public static final int SMSType6 = 6; // OR Show Mobile Locator

	public static final int SMSType7 = 7;

	public static final String SMSType7Str = "7";

	public static final int SMSType8 = 8; // 顯示查詢成功

	public static final String SMSType8Str = "8";

	public static final int SMSType9 = 9; // 須開啟 GPS

	public static final String SMSType9Str = "9";

	public static final int SMSType10 = 10; // 電量狀態

	public static final int SMSTypeAlarm = 11; // 震動警告字串

	public static final int LOW_BATTERY = 12; // 手機電量 20% 以下

	public static final int SMSTypeResetAlarm = 13;

	/**
	 * Keep equal to SMSTypeQStrInt "88". SMSTypeQStr "Q" is a separate text form of the same
	 * response type.
	 */
	public static final int SMSTypeQInt = 88; // 位置查詢回應

	public static final String SMSTypeQStr = "Q"; // 位置查詢回應

	public static final String SMSTypeQStrInt = "88"; // 位置查詢回應

	
	/**
	 * The same "0" and "1" literals recur in several groups below, so a String alone does not tell
	 * which group it came from. Compare it against the constant of the group you expect.
	 */
	public static final String AlarmActivated = "1"; // 安全器啟動 1:1
	public static final String AlarmDeactivated = "0"; // 安全器取消 1:0
	
	public static final String ResetSecurityStart = "1"; // 設定 1:1
	public static final String ResetSecurityReset = "0";	// 設定 1:0
	

	public static final String Tracker_Allowed = "1"; // 同意

	public static final String Tracker_Denied = "0"; // 否定

	public static final String Tracker_Waiting = "2";

	public static final String Tracker_Removed = "3";

		
	
	public static final int SecurityMode_Off = 0;	// Status 0  Off // 安全器狀態

	public static final String SecurityMode_Off_Str = "0";	// Status 0  Off // 安全器狀態

	public static final int SecurityMode_On = 1;	// Status 1  On
	public static final String SecurityMode_On_Str = "1";	// Status 1  On
 
	public static final int SecurityMode_SwitchingOnToOff = 2;	// Status 2 SwitchingOnToOff
	
	public static final int SecurityMode_SwitchingOffToOn = 3;	// Status 3 SwitchingOffToOn


	// 定位器目前是否有已開啟  0:Off  1:On
	public static final int LOCATOR_OFF_INT = 0;
	public static final int LOCATOR_ON_INT = 1;
	
	public static final String LOCATOR_OFF = "0";
	public static final String LOCATOR_ON = "1";
	
	
	/**
	 * In the ALARM_* groups each off value is even and its on value is the next number: 0/1, 2/3,
	 * 4/5, 6/7. Keep that pairing when adding states.
	 */
	public static final int ALARM_OFF_NORMAL_INT = 0;
	// 點下事件後, 依情況, 發送簡訊告知要 啟動或關閉 ?
	public static final String ALARM_OFF_STATUS = "0";
	// 安全器目前是否有已開啟 0:Off  1:On 
	// 收到定位器開啟設定成功回應時
	public static final String ALARM_ON_STATUS = "1";
	
	public static final String ALARM_OFF_NORMAL = "0";
	// 收到定位器 Alarm 開啟設定中回應時
	public static final int ALARM_ON_NORMAL_INT = 1;
	public static final String ALARM_ON_NORMAL = "1";
	
	// 收到定位器 Alarm 與 Agent 開啟設定中回應時
	public static final int ALARM_OFF_AGENT_INT = 2;
	public static final String ALARM_OFF_AGENT = "2";
	public static final int ALARM_ON_AGENT_INT = 3;
	public static final String ALARM_ON_AGENT = "3";
	
	// 收到定位器 Alarm 與 OR 開啟設定中回應時
	public static final int ALARM_OFF_MANAGER_WITH_AGENT_INT = 4;
	public static final String ALARM_OFF_MANAGER_WITH_AGENT = "4";
	public static final int ALARM_ON_MANAGER_WITH_AGENT_INT = 5;
	public static final String ALARM_ON_MANAGER_WITH_AGENT = "5";
	// 收到定位器 Alarm 與 Agent 與 OR 開啟設定中回應時
	public static final int ALARM_OFF_MANAGER_INT = 6;
	public static final String ALARM_OFF_MANAGER = "6";
	public static final int ALARM_ON_MANAGER_INT = 7;
	public static final String ALARM_ON_MANAGER = "7";
	
	/**
	 * In each I_ALARM_ pair the on code is the character right after the off code: "8"/"9",
	 * "A"/"B", "C"/"D", "E"/"F".
	 */
	public static final String I_ALARM_ON_NORMAL = "9";
	public static final String I_ALARM_OFF_NORMAL = "8";
	
	public static final String I_ALARM_ON_AGENT = "B";
	public static final String I_ALARM_OFF_AGENT = "A";
	public static final String I_ALARM_ON_MANAGER = "F";
	public static final String I_ALARM_OFF_MANAGER = "E";
	
	public static final String I_ALARM_ON_MANAGER_WITH_AGENT = "D";
	public static final String I_ALARM_OFF_MANAGER_WITH_AGENT = "C";


	// 定位器更新設定 資料庫 Setting 位置 有關
	public static final String LOCATOR_REFRESHING_REQUEST_ON = "1";
	public static final String LOCATOR_REFRESHING_REQUEST_OFF = "0";
	
	public static final String ANDROID_TYPE = "A";
	public static final String IPHONE_TYPE = "I";

}
