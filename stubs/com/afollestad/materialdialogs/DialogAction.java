// Stand-in for Material Dialogs 0.9.x (com.afollestad:material-dialogs), which is built on the old
// support library and cannot run beside androidx here: the button a callback reports.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
