package com.lorsara.cloud;

/**
 * About tab: the information page (help, about, language, firmware alert and the temp folder).
 */
public class AboutActivity extends InformationActivity {
}
