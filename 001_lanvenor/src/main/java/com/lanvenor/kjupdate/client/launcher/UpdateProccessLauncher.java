/*
 * Lists the steps of a launcher update run; each is reported through UpdateReportLauncher, and its
 * name is also sent to the status server.
 */
package com.lanvenor.kjupdate.client.launcher;

public enum UpdateProccessLauncher {
    Started,
    LauncherUpdate_CheckVersion,
    LauncherUpdate_ThrottledSkip,
    LauncherUpdate_ErrRemote,
    LauncherUpdate_Exception,
    LauncherUpdate_ChkAll,
    LauncherUpdate_InstSwitch,
    LauncherUpdate_TestSwitch,
    LauncherUpdate_SuccSwitch,
    LauncherUpdate_InstLauncher,
    LauncherUpdate_TestLauncher,
    LauncherUpdate_SuccLauncher,
    LauncherUpdate_StartSwitch,
    Finished,
}
