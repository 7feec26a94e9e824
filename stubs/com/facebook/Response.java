// Stand-in for the Facebook SDK's Response (sign-in service): carries nothing; the user comes as its own argument.
package com.facebook;

public class Response {
}
