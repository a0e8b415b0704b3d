package com.brilavex.service;

/*
 * serviceEnum 枚举值
 */
public enum serviceEnum {
	/**
	 * New constants belong at the end, since inserting one earlier shifts the ordinal() of every
	 * later constant.
	 */
	brilavex_open_service,		//打开服务
	brilavex_stop_service,		//结束服务
	brilavex_send_data,		//发送数据
	brilavex_get_setting,		//获取配置
	brilavex_system_exit,		//退出程序
	brilavex_show_toast,		//显示提示信息
	brilavex_power_on,			//上电
	brilavex_power_off,		//断电
	brilavex_open_com,			//打开串口
	brilavex_close_com,		//关闭串口
	brilavex_com_closed,		//串口已关闭
	brilavex_get_version,		//获取版本
	brilavex_get_samid,		//获取samID
	brilavex_local_mode,		//本地模式
	brilavex_clone_mode,		//克隆模式
	brilavex_search_card,		//寻卡
	brilavex_select_card,		//选卡
	brilavex_read_card,		//读卡
	brilavex_init_hardware,	//初始化硬件
	brilavex_init_flash,		//初始化flash
	brilavex_open_thread,		//打开线程
	brilavex_close_thread,		//关闭线程
	/**
	 * The frame checks come in OK/Err pairs, in the order header, length, CRC.
	 */
	brilavex_protocolheader_OK,	//帧头匹配
	brilavex_protocolheader_Err,	//匹配帧头错误
	brilavex_datalenth_OK,		//数据长度正确
	brilavex_datalenth_Err,	//数据长度错误
	brilavex_validateCRC_OK,	//校验成功
	brilavex_validateCRC_Err,	//校验失败
	brilavex_data_null,		//数据为空
	brilavex_other_err,		//其它错误
}
