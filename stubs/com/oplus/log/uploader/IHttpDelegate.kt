/*
 * Stand-in for the log uploader library's HTTP delegate type; the project uses none of its members.
 */
package com.oplus.log.uploader

interface IHttpDelegate
