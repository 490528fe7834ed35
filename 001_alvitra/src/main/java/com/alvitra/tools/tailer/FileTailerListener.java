/*
 * Empty marker type; the executor sorts listeners into its subtypes by instanceof checks.
 */
package com.alvitra.tools.tailer;

public interface FileTailerListener {

}
