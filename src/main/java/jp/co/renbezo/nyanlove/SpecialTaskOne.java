package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Special activity, with no overrides.
 */
final class SpecialTaskOne extends OHDialog {
    final Special owner;

    SpecialTaskOne(Special special) {
        super();
        owner = special;
    }
}
