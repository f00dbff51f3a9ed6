/*
 * Holds three fixed lists of lowercase English command phrases and maps recognized text to the
 * index of the matching phrase. The lists are static but are filled only by the constructor, so an
 * instance must be created before any match method is used, and every construction replaces all
 * three lists. Each matcher returns -1 for text that Util.stringIsEmpty rejects, and otherwise
 * compares the trimmed text with each phrase through Util.ignoreCaseEquals, returning the first
 * matching index or -1. The order of the add calls therefore fixes the index, so "next page" is 3
 * in the global list.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.util.Log;

import java.util.ArrayList;

/**声音命令类*/
public class VoiceCommand {

    /**命令*/
    public static ArrayList<String> listGlobalCommand;
    /**
     * Indices 0 to 3 stand for the question commands, in the order they are added.
     */
    public static ArrayList<String> listContextAskCommand;
    /**
     * Holds one phrase only, so matchChatVoiceCommand returns either 0 or -1.
     */
    public static ArrayList<String> listChatCommand;


    public VoiceCommand(){
        listGlobalCommand = new ArrayList<>();
        listGlobalCommand.add("first page");
        listGlobalCommand.add("last page");
        listGlobalCommand.add("previous page");
        listGlobalCommand.add("next page");
        listGlobalCommand.add("review");
        listGlobalCommand.add("q and a");
        listGlobalCommand.add("exit");
        listGlobalCommand.add("back");
        listGlobalCommand.add("change a book");
        listGlobalCommand.add("role play");

        listContextAskCommand = new ArrayList<>();
        listContextAskCommand.add("next question");
        listContextAskCommand.add("previous question");
        listContextAskCommand.add("repeat the question");
        listContextAskCommand.add("i don't know");

        listChatCommand = new ArrayList<>();
        listChatCommand.add("repeat the answer");
    }

    //获取声音命令的索引，未匹配时返回-1
    public static int matchGlobalVoiceCommand(String text){
        // For example, " next page " is trimmed and matches index 3.
        if(Util.stringIsEmpty(text)){
            return -1;
        }

        for(int i = 0; i < listGlobalCommand.size(); i++){
            if(true == Util.ignoreCaseEquals(text.trim(), listGlobalCommand.get(i))){
                return i;
            }
        }
        return -1;
    }

    /**
     * Same matching as for the global list, but against the question commands, and each comparison
     * is logged.
     */
    public static int matchContextAskVoiceCommand(String text){
        if(Util.stringIsEmpty(text)){
            return -1;
        }

        for(int i = 0; i < listContextAskCommand.size(); i++){
            Log.e("matchConAskVoiceCommand",  "text="+ text +" tgt="+listContextAskCommand.get(i));
            if(true == Util.ignoreCaseEquals(text.trim(), listContextAskCommand.get(i))){
                return i;
            }
        }
        return -1;
    }

    /**
     * "repeat the answer" returns 0, and any other text returns -1.
     */
    public static int matchChatVoiceCommand(String text){
        if(Util.stringIsEmpty(text)){
            return -1;
        }

        for(int i = 0; i < listChatCommand.size(); i++){
            if(true == Util.ignoreCaseEquals(text.trim(), listChatCommand.get(i))){
                return i;
            }
        }
        return -1;
    }
}
