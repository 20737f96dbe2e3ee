/*
 * Three states an UpdateRow can hold; UpdateRow uses LOADING as its default.
 */
package com.dalnetec.isptv.ui.home

enum class UpdateRowState {
    LOADING,
    DONE,
    ERROR,
}
