/*
 * Carries one reply from the chat NLP service: answer text and audio reference, two integer flags
 * named correct and convert, an error code, and a sequence number kept as text.
 */
package com.ralsadex.chatrobot.EV_Book;

/**
 * @ClassName     EV_ChatNLPResponse
 * @Describe      电子纸 闲聊nlp接口返回error_code
 * @Details       电子纸 闲聊nlp接口返回error_code
 */
public class EV_ChatNLPResponse {
    private int correct;
    private int convert;
    private String answer;
    private String answer_audio;
    /**
     * Defaults to 0 when the response never sets it, as do correct and convert, so an unset code
     * reads the same as an explicit 0.
     */
    private int error_code;
    private String seq_no;
    
	public int getCorrect() {
		return correct;
	}
	public void setCorrect(int correct) {
		this.correct = correct;
	}
	public int getConvert() {
		return convert;
	}
	public void setConvert(int convert) {
		this.convert = convert;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getAnswer_audio() {
		return answer_audio;
	}
	public void setAnswer_audio(String answer_audio) {
		this.answer_audio = answer_audio;
	}
	public String getSeq_no() {
		return seq_no;
	}
	public void setSeq_no(String seq_no) {
		this.seq_no = seq_no;
	}
	public int getError_code() {
		return error_code;
	}
	public void setError_code(int error_code) {
		this.error_code = error_code;
	}
    
    
}
