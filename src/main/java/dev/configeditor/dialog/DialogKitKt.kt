package dev.configeditor.dialog
