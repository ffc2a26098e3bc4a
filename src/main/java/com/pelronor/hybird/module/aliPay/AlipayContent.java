/*
 * Auth request fields that AliPay.auth parses from JSON; the defaults apply when keys are missing.
 */
package com.pelronor.hybird.module.aliPay;

public class AlipayContent {
	//true表示:传过来的地址是http地址;false表示:协议地址://xxxxxx
	public boolean authGoH5 = true;
	//URL
	public String authUrl;
	//0:"AccountAuth",授权，即默认是授权方式
	//1:"Invoice",开发票
	//2:"Deduct",免密支付的签署协议
	public int bizType = 0;

}
