/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lanvino.common.controller.im.storiodb.convert;

public class ImConversationMapping {
}
