package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Special activity, with no overrides.
 */
final class SpecialTaskTwo extends OHDialog {
    final Special owner;

    SpecialTaskTwo(Special special) {
        super();
        owner = special;
    }
}
