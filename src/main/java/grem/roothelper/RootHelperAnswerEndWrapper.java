/*
 * Adapts AnswerEndCall for the helper process: its log lines go to standard output, and answer
 * prints ans_ended once answer_API returns, marking completion in the output.
 */
package grem.roothelper;

import grem.asmarttool.AnswerEndCall;

public class RootHelperAnswerEndWrapper {
	
	private AnswerEndCall answerEndCall;
	
	public RootHelperAnswerEndWrapper() {
		answerEndCall = new AnswerEndCall() {
			@Override
			public void sendLog(String logStr) {
				System.out.println(logStr);
			}
		};
	}
	
	public void answer() {
		answerEndCall.answer_API();
		System.out.println("ans_ended");
	}
	
	public void end() {
		answerEndCall.end_call_API();
	}
}
