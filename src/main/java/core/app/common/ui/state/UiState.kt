package core.app.common.ui.state

/**
 * Sealed, so a when over these three singleton states needs no else.
 */
sealed class UiState {
    object UiStateLoading : UiState()
    object UiStateReady : UiState()
    object UiStateError : UiState()
}
