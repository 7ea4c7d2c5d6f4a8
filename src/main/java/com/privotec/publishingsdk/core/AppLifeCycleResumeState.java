/*
 * Kind of resume that AppLifeCycleMgr passes to its listeners.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_RESTART_APP,
    ALCRS_NEW_SESSION,
    ALCRS_RESUME
}
