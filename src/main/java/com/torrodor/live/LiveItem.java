package com.torrodor.live;

/** One past broadcast of the live list; its fields come with issue 10 (the live broadcast). */
public class LiveItem {
}
