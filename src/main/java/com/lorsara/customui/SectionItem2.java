/*
 * Immutable Item holding a title and an enabled flag; getType returns the fixed tag SectionItem2.
 */
package com.lorsara.customui;

public class SectionItem2 implements Item{

    private final String title;
	private final boolean enable;

	public SectionItem2(String title,boolean enable) {
        this.title = title;
		this.enable = enable;
    }

    public String getTitle() {
        return title;
    }
	public boolean getEnable() {
        return enable;
    }
    @Override
    public String getType() {
        return "SectionItem2";
    }

}
