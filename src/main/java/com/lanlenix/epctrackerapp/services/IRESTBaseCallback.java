/*
 * Callback through which the sync processors report a status or HTTP_NEXT_PAGE.
 */
package com.lanlenix.epctrackerapp.services;

interface IRESTBaseCallback {
    void send(int result);
}
