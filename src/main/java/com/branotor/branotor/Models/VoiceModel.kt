/*
 * Enumerates the two voice options, male and female.
 */
package com.branotor.branotor.Models

enum class VoiceModel{
    male,
    female,
}
