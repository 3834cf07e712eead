/*
 * Marks a class that is sent to or read from the server.
 */
package com.dalvatra.lib.api.model

interface IModel
