/*
 * Declares no fields; Actions extends it, so the subclass's fields are what get serialized.
 */
package com.quademex.tripshow.bean;

import java.io.Serializable;

/**
 * Base type of the actions recorded with a trip. Serializable, because lists of actions travel in
 * Intent extras.
 */
public class PlayAction implements Serializable {
	private static final long serialVersionUID = 1L;
}
