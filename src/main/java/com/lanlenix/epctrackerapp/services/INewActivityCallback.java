/*
 * Callback interface with one method that receives an integer result code.
 */
package com.lanlenix.epctrackerapp.services;

interface INewActivityCallback {
    void send(int resultCode);
}
