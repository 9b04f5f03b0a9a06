/*
 * Progress steps reported during a JRE update, from start through switcher and runtime preparation
 * to finish.
 */
package com.lanvenor.kjupdate.client.jre;

public enum UpdateProccessJRE {

	Startetd, JREUpdate_CheckVersion, JREUpdate_ThrottledSkip, JREUpdate_ErrRemote, JREUpdate_Exception, JREUpdate_ChkAll, JREUpdate_InstSwitch, JREUpdate_ExtrSwitch, JREUpdate_TestSwitch, //
	JREUpdate_SuccSwitch, JREUpdate_InstJRE, JREUpdate_ExtrJRE, JREUpdate_TestJRE, JREUpdate_SuccJRE, JREUpdate_StartSwitch, Finished;

}
