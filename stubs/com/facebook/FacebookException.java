// Stand-in for the Facebook SDK: an error in a Facebook operation.
package com.facebook;

public class FacebookException extends RuntimeException {
}
