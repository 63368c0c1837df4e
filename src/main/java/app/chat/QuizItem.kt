package app.chat

// One quiz question with four answers; the correct answer is marked with '*'.
class QuizItem(
    id: Int,
    val question: String,
    val answer1: String,
    val answer2: String,
    val answer3: String,
    val answer4: String
)
