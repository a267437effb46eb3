/*
 * Holds one log record as public fields: moment, cFragment, type and message.
 */
package br.com.norvirix.cineflow;

import java.util.Date;

public class LogItem {
	public Date   moment;
	public String cFragment;
	public String type;
	public String message;
}
