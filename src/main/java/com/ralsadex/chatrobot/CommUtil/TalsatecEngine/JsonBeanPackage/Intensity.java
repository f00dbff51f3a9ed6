package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

/**
 * UtterInfo.intensity (loudness of the utterance). The app never reads it.
 */
public class Intensity {
}
