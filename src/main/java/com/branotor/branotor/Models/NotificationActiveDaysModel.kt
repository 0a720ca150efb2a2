/*
 * Two-value enum offering everyday or weekdays.
 */
package com.branotor.branotor.Models

enum class NotificationActiveDaysModel {
    everyday,
    weekdays
}
