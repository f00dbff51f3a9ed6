package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

/**
 * One entry of Phone.n_best_rec (a recognition candidate for the phone). The app never reads it.
 */
public class BestRec {
}
