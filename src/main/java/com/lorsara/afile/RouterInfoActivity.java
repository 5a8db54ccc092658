package com.lorsara.afile;

import com.lorsara.cloud.InformationActivity;

/**
 * Info page opened from the login screen: the information page (help, about, language, firmware
 * alert and the temp folder).
 */
public class RouterInfoActivity extends InformationActivity {
}
