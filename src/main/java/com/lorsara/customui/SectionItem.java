package com.lorsara.customui;

/**
 * Section header row (sectionitem layout). getType returns the class's own name.
 */
public class SectionItem implements Item{

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
    @Override
    public String getType() {
        return "SectionItem";
    }

}
