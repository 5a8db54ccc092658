/*
 * Package-private interface that declares one method taking no arguments and returning nothing.
 */
package com.lorsara.http;

interface ParsingMethod {
	public abstract void method();
}
