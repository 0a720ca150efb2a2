/*
 * Lists two remote configuration key names as enum constants.
 */
package com.branotor.branotor.Models

enum class RemoteConfigKeys {
    testKey,
    _test_group_name,
}
