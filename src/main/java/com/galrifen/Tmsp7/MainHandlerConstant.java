/*
 * Integer codes that tag messages sent to the main-thread handler.
 */
package com.galrifen.Tmsp7;

/**主线程的消息常量**/
public interface MainHandlerConstant
{
    int PRINT = 0;   
    int UI_CHANGE_INPUT_TEXT_SELECTION = 1; 
    int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;
    int INIT_SUCCESS = 2;
    
}
