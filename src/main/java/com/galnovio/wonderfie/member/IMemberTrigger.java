/*
 * Declares login and logout callbacks, and lists by fully qualified name the classes that
 * MemberManager instantiates reflectively to receive those callbacks.
 */
package com.galnovio.wonderfie.member;

public interface IMemberTrigger {
	public String[] triggers = new String[] {
            "com.galnovio.wonderfie.book.BookTrigger",
            "com.galnovio.wonderfie.member.MemberTrigger",
            "com.galnovio.wonderfiemsg.MsgTrigger",
    };
    public void loginSuccess();
    public void logoutSuccess();
}
