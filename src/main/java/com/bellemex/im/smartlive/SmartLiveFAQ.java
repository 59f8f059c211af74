/*
 * A question paired with its answer; the no-argument constructor leaves both null.
 */
package com.bellemex.im.smartlive;

public class SmartLiveFAQ {
    public String question;
    public String answer;

    public SmartLiveFAQ() {
    }

    public SmartLiveFAQ(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
