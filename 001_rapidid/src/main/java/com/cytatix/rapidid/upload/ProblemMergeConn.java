/*
 * Empty class in the upload package; it declares no fields or methods.
 */
package com.cytatix.rapidid.upload;

public class ProblemMergeConn {
}
