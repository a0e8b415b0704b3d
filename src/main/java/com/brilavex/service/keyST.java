package com.brilavex.service;

public class keyST {

	/**
	 * Each status is one byte, and a caller must match it against the exact value.
	 */
	public static int cmdOk = 0x04;				//正确
	public static int cmdError = 0x15;			//错误
	public static int timeoutError = 0x80;		//超时
	public static int keyLongPress = 0x88;		//长按
	/**
	 * Combined codes keep the low nibble of the plain result: 0xA4 and 0xC4 end in 4 like cmdOk
	 * (0x04), and 0xB5 ends in 5 like cmdError (0x15).
	 */
	public static int cmdOkAndMainKeyInvalid = 0xA4; 	//正确但按键无效
	public static int cmdErrorAndMainKeyInvalid = 0xB5; //错误且按键无效
	public static int cmdOkAndBatteryBad = 0xC4;		//正确但电池电量低
	public static int cmdInvalidAndBatteryBad = 0xD5;	//cmd无效且电池电量低
	public static int cmdInvalid = 0xE0; 				//cmd无效
	/**
	 * The fault codes form one block, 0xF0 to 0xF7.
	 */
	public static int cpuError = 0xF0; 					//cpu错误
	public static int sramError = 0xF1; 				//sram错误
	public static int keyError = 0xF2; 					//key错误
	public static int serialError = 0xF3; 				//串口错误
	public static int cpuCardError = 0xF4; 				//cpu卡错误
	public static int BatteryBad = 0xF5; 				//电池电量低
	public static int mainKeyInvalid = 0xF6; 			//按键无效
	public static int otherError = 0xF7; 				//其它错误
}
