/*
 * Immutable Item holding a title and an enabled flag; getType returns the fixed tag
 * SectionItem_radio, which sets it apart from other tags.
 */
package com.lorsara.customui;

public class SectionItem_radio implements Item{

    private final String title;
	private final boolean enable;

	public SectionItem_radio(String title,boolean enable) {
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
        return "SectionItem_radio";
    }

}
