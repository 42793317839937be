package com.torrofen.printhand.ui;

import com.torrofen.printhand.ui.phone.ActivityDetails;

/**
 * The about page: the details host with no pane type, which DetailsFragment answers with the about
 * pane.
 */
public class ActivityAbout extends ActivityDetails {
}
