/*
 * Gson target for a scoring reply: each entry of the lines array fills a Line, and the reply's
 * top-level score has no field here, so Gson drops it.
 */
package com.king.naturally.spell.bean;

import java.util.List;

/**
 * 评测结果：{"lines":[{"text":..,"score":..}],"score":..}
 */
public class EvaluateResult {

	private List<Line> lines;

	public List<Line> getLines() {
		return lines;
	}

	public static class Line {
		private String text;	//评测的句子
		private int score;		//得分 0~100

		@Override
		public String toString() {
			return "Line{text='" + text + "', score=" + score + "}";
		}
	}
}
