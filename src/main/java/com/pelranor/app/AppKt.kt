package com.pelranor.app
