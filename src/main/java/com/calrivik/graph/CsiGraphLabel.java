package com.calrivik.graph;

public class CsiGraphLabel {
	float position;
	public Number value; /**< Value associated with the label */
	public String label; /**< Label string */
	CsiNestedRect rect;

	CsiGraphLabel(String label_text, Number value, float pos, CsiNestedRect rect) {
		this.position = pos;
		this.label = label_text;
		this.value = value;
		this.rect = rect;
	}
}
